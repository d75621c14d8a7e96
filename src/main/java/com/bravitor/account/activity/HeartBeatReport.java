/*
 * Keeps the heartbeat loop going on the main thread. toGetTimeInterval arms a countdown of timer
 * ms, and its onFinish calls sendBeat. The server's answer comes back to beatHandler, which stores
 * the next interval and arms the countdown again. The loop runs only while the "login_status"
 * preference is true. It stops when that flag turns false, when the answer reports a timeout, or
 * when switchAccount cancels it. All state is static, so every caller shares a single loop.
 */
package com.bravitor.account.activity;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bravitor.account.YDAccount;
import com.bravitor.account.listener.YDAccountSwitchCallback;
import com.bravitor.account.net.JsonResult;
import com.bravitor.account.util.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Anti-addiction heartbeat: while logged in, reports a beat for the current uid every
 * "timer" ms; the server gives the next interval and says when the play time is used up.
 */
public class HeartBeatReport {

	public static CountDownTimer countDownTimer;
	/** ms to the next beat */
	public static long timer = 2000;
	public static boolean TIMEOUT_FLAG = false;
	public static int age;

	private static Handler beatHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (!(msg.obj instanceof JsonResult)) {
				return;
			}
			JsonResult jsonResult = (JsonResult) msg.obj;
			if (jsonResult.isSuccess()) {
				try {
					JSONObject answer = new JSONObject(jsonResult.getData());
					// interval is given in seconds, so 60 gives timer = 60000 ms. getInt throws
					// when the field is missing; the catch below then logs it and the old interval
					// stays.
					timer = answer.getInt("interval") * 1000L;
					//上报心跳时重新绑定未成功的GameUserId
					LoginSDKActivity.reBindGameUserId();
					// Returning here skips re-arming, so no more beats go out after a timeout
					// until toGetTimeInterval is called again.
					if (answer.optInt("timeout") == 1 && PreferenceUtils.getPrefBoolean("login_status", false)) {
						TIMEOUT_FLAG = true;
						LoginSDKActivity.realNameAuthentication(YDAccount.ydActivity, LoginSDKActivity.getLoginCallback());
						return;
					}
				} catch (JSONException e) {
					Log.e("hz", "heartBeat answer: " + e);
				}
			} else {
				Log.e("hz", "heartBeat fail: " + jsonResult.getCode());
			}
			// Reached on a failed call, on a parse error and on a success without timeout, so a
			// failed beat is retried after the last interval.
			toGetTimeInterval();
		}
	};

	public static void toGetTimeInterval() {
		// Cancelling any running countdown first keeps two loops from running at once.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		if (!PreferenceUtils.getPrefBoolean("login_status", false)) {
			return;
		}
		// Ticks each second only to stop early after a logout; the beat itself is sent in
		// onFinish.
		countDownTimer = new CountDownTimer(timer, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (!PreferenceUtils.getPrefBoolean("login_status", false)) {
					cancel();
				}
			}

			@Override
			public void onFinish() {
				if (PreferenceUtils.getPrefBoolean("login_status", false)) {
					sendBeat();
				}
			}
		};
		countDownTimer.start();
	}

	private static void sendBeat() {
		try {
			// With no cur_account the default "{}" gives an empty uid.
			JSONObject curAccount = new JSONObject(PreferenceUtils.getPrefString("cur_account", "{}"));
			JSONObject js = new JSONObject();
			js.put("uid", curAccount.optString("uid"));
			LoginSDKActivity.mServiceProxy.heartBeat(js.toString(), beatHandler);
		} catch (JSONException e) {
			Log.e("hz", "heartBeat request: " + e);
		}
	}

	/** The real-name screen's back arrow: stop the beats, drop the float button, log out. */
	public static void switchAccount() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		LoginSDKActivity.mainHandler.sendEmptyMessage(12);
		PreferenceUtils.setPrefBoolean("login_status", false);
		YDAccountSwitchCallback switchCallback = LoginSDKActivity.getSwitchUserCallback();
		if (switchCallback != null) {
			switchCallback.onSwitchAccount();
		}
	}
}
