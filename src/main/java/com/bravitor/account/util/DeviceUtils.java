package com.bravitor.account.util;

import android.content.Context;

import java.util.UUID;

public class DeviceUtils {

	/**
	 * Stores the system HTTP user agent in the preference "ua" (PreferenceUtils must be initialised).
	 */
	public static void saveUa(Context context) {
		PreferenceUtils.setPrefString("ua", System.getProperty("http.agent", ""));
	}

	/**
	 * A new random id for this device; the caller keeps it in a file.
	 */
	public static String getDeviceUUID() {
		return UUID.randomUUID().toString();
	}

}
