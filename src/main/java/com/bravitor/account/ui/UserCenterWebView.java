package com.bravitor.account.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.bravitor.account.jsbridge.MarshallableString;
import com.bravitor.account.jsbridge.ServerCallback;
import com.bravitor.account.util.ResUtils;

/**
 * The user centre: a WebView with a close control laid over the game activity's content.
 * Its page talks to the SDK through the WebViewJsFunction added as "ydsdk"; answers come back
 * through invoke (the main handler's what=4).
 */
public class UserCenterWebView implements ServerCallback {

    private static UserCenterWebView mInstance;
    private Activity mActivity;
    private WebViewJsFunction mJsFunction;
    private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private View mPoppedView;
    private WebView mWebView;

    /**
     * The bridge is made here at once: it sets WebViewJsFunction.mContext, which LoginFragment
     * uses before anything is shown. Later calls only switch to the given activity.
     */
    public static synchronized UserCenterWebView getInstance(Activity activity, Handler mainHandler) {
        if (mInstance == null) {
            mInstance = new UserCenterWebView(activity, mainHandler);
        }
        mInstance.mActivity = activity;
        return mInstance;
    }

    private UserCenterWebView(Activity activity, Handler mainHandler) {
        mActivity = activity;
        mJsFunction = new WebViewJsFunction(activity, mainHandler, this);
    }

    public void setmOrientation(int orientation) {
        mOrientation = orientation;
    }

    /**
     * Loads url in the popped view, adding the view first when it is not shown. In landscape the
     * page keeps a portrait width (the screen's short side), centred; else it fills the window.
     */
    public void show(String url) {
        if (mActivity == null) {
            Log.e("hz", "UserCenterWebView.show: no activity");
            return;
        }
        if (mPoppedView == null) {
            mPoppedView = LayoutInflater.from(mActivity).inflate(ResUtils.getLayout("yd_user_center"), null);
            mWebView = (WebView) mPoppedView.findViewById(ResUtils.getId("yd_user_center_webview"));
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.addJavascriptInterface(mJsFunction, "ydsdk");
            // Links of the page open inside this WebView, not in a browser.
            mWebView.setWebViewClient(new WebViewClient());
            mPoppedView.findViewById(ResUtils.getId("yd_user_center_close")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removePoppedView();
                }
            });

            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            if (mOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
                width = Math.min(dm.widthPixels, dm.heightPixels);
            }
            FrameLayout content = (FrameLayout) mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
            content.addView(mPoppedView, new FrameLayout.LayoutParams(width,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        }
        mWebView.loadUrl(url);
    }

    public void removePoppedView() {
        if (mPoppedView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) mPoppedView.getParent();
        if (parent != null) {
            parent.removeView(mPoppedView);
        }
        mWebView.destroy();
        mWebView = null;
        mPoppedView = null;
    }

    /**
     * Calls the page's JavaScript function method with param (already a JS string literal).
     */
    @Override
    public void invoke(final String method, final MarshallableString param) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                if (mWebView == null) {
                    Log.e("hz", "UserCenterWebView.invoke: page closed, " + method + " dropped");
                    return;
                }
                mWebView.evaluateJavascript(method + "(" + param + ")", null);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            new Handler(Looper.getMainLooper()).post(call);
        }
    }
}
