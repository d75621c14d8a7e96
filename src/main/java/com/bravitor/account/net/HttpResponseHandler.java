package com.bravitor.account.net;

import android.os.Handler;
import android.os.Looper;

/**
 * Answer of one payment server call, run on the looper given: onStart before the request,
 * then onSuccess(body) on HTTP 200 or onFailure(HTTP code, -1 when the network failed).
 */
public abstract class HttpResponseHandler extends Handler {

    public HttpResponseHandler(Looper looper) {
        super(looper);
    }

    public abstract void onStart();

    public abstract void onSuccess(String response);

    public abstract void onFailure(int errorCode);
}
