package com.bravitor.account.jsbridge;

/**
 * Calls the JavaScript function method of the page with param as its argument.
 */
public interface ServerCallback {

	void invoke(String method, MarshallableString param);

}
