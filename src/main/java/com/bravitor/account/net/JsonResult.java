package com.bravitor.account.net;

import org.json.JSONObject;

/**
 * Answer of one account server call as LoginServiceProxy hands it to a Handler (what=6).
 */
public class JsonResult {
    private final int type;
    private final String caller;
    private final String data;
    private final int code;
    private final String message;
    private final JSONObject requestData;

    public JsonResult(int type, String caller, String data, int code, String message, JSONObject requestData) {
        this.type = type;
        this.caller = caller;
        this.data = data;
        this.code = code;
        this.message = message;
        this.requestData = requestData;
    }

    public int getType() {
        return type;
    }

    public String getCaller() {
        return caller;
    }

    /** The whole response body (flat JSON), "" when the network failed. */
    public String getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == 200;
    }

    /** The "code" of the answer, -1 when there is no answer. */
    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** The request: the JSON sent, or the decoded parameters of a query call. */
    public JSONObject getRequestData() {
        return requestData;
    }
}
