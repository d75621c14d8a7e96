package com.bravitor.account.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.bravitor.account.jsbridge.ServerCallback;
import com.bravitor.account.util.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JavaScript bridge of the user centre page (added as "ydsdk"). Its methods run on the
 * WebView's own thread, so they only post messages to the main handler.
 */
public class WebViewJsFunction {

    public static Context mContext;
    private Handler mainHandler;
    private ServerCallback callback;

    public WebViewJsFunction(Context context, Handler mainHandler, ServerCallback callback) {
        mContext = context;
        this.mainHandler = mainHandler;
        this.callback = callback;
    }

    // The main handler's what=0 removes the user centre.
    @JavascriptInterface
    public void closePage() {
        mainHandler.sendEmptyMessage(0);
    }

    /**
     * Answers with the current account without its password: the main handler's what=4 calls
     * callback.invoke(callbackMethod, account JSON).
     */
    @JavascriptInterface
    public void getAccount(String callbackMethod) {
        JSONObject account;
        try {
            account = new JSONObject(PreferenceUtils.getPrefString(PreferenceUtils.CUR_ACCOUNT, "{}"));
        } catch (JSONException e) {
            Log.e("hz", "getAccount cur_account: " + e.getMessage());
            account = new JSONObject();
        }
        account.remove("passwd");
        Message msg = mainHandler.obtainMessage(4, callback);
        Bundle data = new Bundle();
        data.putString("callbackMethod", callbackMethod);
        data.putString("param", account.toString());
        msg.setData(data);
        mainHandler.sendMessage(msg);
    }
}
