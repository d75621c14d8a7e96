/*
 * Keeps at most one button in the game activity's window. The constructor adds the view straight
 * away, so the first getInstance call also shows it. A tap reads uid and token from the stored
 * current account and sends mainHandler a what=1 message whose "url" extra points to the
 * user-centre page. destroy removes the view and clears the singleton, so the next getInstance
 * builds and adds a fresh button.
 */
package com.bravitor.account.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bravitor.account.net.LoginServiceProxy;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small fixed button in the game activity's window, shown after login. A tap asks the main
 * handler (what=1) to open the user centre of the current account.
 */
public class FloatView {

    /**
     * Guarded by the FloatView.class lock, which both the static synchronized getInstance and
     * destroy use.
     */
    private static FloatView mFloatViewInstance;
    private Handler mainHandler;
    private WindowManager mWindowManager;
    private View mButton;

    /**
     * Only the first call's activity and handler are used; later calls get the same instance until
     * destroy, whatever they pass.
     */
    public static synchronized FloatView getInstance(Context context, Activity activity, Handler mainHandler) {
        if (mFloatViewInstance == null) {
            mFloatViewInstance = new FloatView(activity, mainHandler);
        }
        return mFloatViewInstance;
    }

    private FloatView(Activity activity, Handler mainHandler) {
        this.mainHandler = mainHandler;
        // The activity's own WindowManager gives the application window its token.
        mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        // The game keeps the key input.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Anchors the button to the left edge, vertically centred.
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Inflated without a parent, because the window parameters given to addView supply its
        // layout.
        mButton = LayoutInflater.from(activity).inflate(ResUtils.getLayout("yd_float_view"), null);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserCenter();
            }
        });
        mWindowManager.addView(mButton, params);
    }

    private void openUserCenter() {
        // Empty defaults mean that a missing or unparsable account still sends a message, with
        // empty uid and token.
        String uid = "";
        String token = "";
        try {
            JSONObject account = new JSONObject(PreferenceUtils.getPrefString(PreferenceUtils.CUR_ACCOUNT, "{}"));
            uid = account.optString("uid");
            token = account.optString("token");
        } catch (JSONException e) {
            Log.e("hz", "FloatView cur_account: " + e.getMessage());
        }
        Message msg = mainHandler.obtainMessage(1);
        Bundle data = new Bundle();
        // Uri.encode escapes the values; for example uid "42" and token "a b" give
        // "/usercenter?uid=42&token=a%20b", so characters such as & or = in a token cannot break
        // the query.
        data.putString("url", LoginServiceProxy.ACCOUNT_SERVER + "/usercenter?uid=" + Uri.encode(uid)
                + "&token=" + Uri.encode(token));
        msg.setData(data);
        mainHandler.sendMessage(msg);
    }

    /**
     * Removes the button; the next getInstance makes a new one.
     */
    public void destroy() {
        synchronized (FloatView.class) {
            // Clearing mButton makes a second destroy call a no-op rather than a second
            // removeView.
            if (mButton != null) {
                mWindowManager.removeView(mButton);
                mButton = null;
            }
            // Clears the singleton only if it is still this object, so an instance created since
            // then is kept.
            if (mFloatViewInstance == this) {
                mFloatViewInstance = null;
            }
        }
    }
}
