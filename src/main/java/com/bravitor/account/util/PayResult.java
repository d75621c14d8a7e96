package com.bravitor.account.util;

import java.util.Map;

/**
 * The result map of a payment: "result" (the result JSON) and "resultStatus" (e.g. "9000" paid).
 */
public class PayResult {

	private String result;
	private String resultStatus;

	public PayResult(Map<String, String> rawResult) {
		result = rawResult.get("result");
		resultStatus = rawResult.get("resultStatus");
	}

	public String getResult() {
		return result;
	}

	public String getResultStatus() {
		return resultStatus;
	}

}
