package com.bravitor.account.listener;

/**
 * Implemented by the game: the results of the account calls.
 */
public interface YDAccountCallback {

	void onSuccess(int type, YDAccountModel model);

	void onError(int type, int code, String msg);

	void onCancel();

	void onResult(String json);

}
