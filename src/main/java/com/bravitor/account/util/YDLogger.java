package com.bravitor.account.util;

import android.util.Log;

import com.bravitor.account.activity.YdPay;

public class YDLogger {

	/**
	 * Logs the SDK state: the payment app id and the channel in use.
	 */
	public static void traceLogging() {
		Log.e("hz", "appID: " + YdPay.APPID + ", channelId: " + PreferenceUtils.getPrefString("channelId", ""));
	}

	public static void self(String msg) {
		Log.e("hz", msg);
	}

}
