/*
 * Reads the channel the game declares as application meta-data, turning a value of any type into a
 * String; a missing package, meta-data bundle or key gives "".
 */
package com.bravitor.account.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MutilChannelPackageUtils {

	/**
	 * The application meta-data "YD_CHANNEL" of the game's manifest, "" when there is none.
	 */
	public static String getChannelFromMeta(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares none, so it is checked before the
			// lookup.
			if (info.metaData != null && info.metaData.get("YD_CHANNEL") != null) {
				return String.valueOf(info.metaData.get("YD_CHANNEL"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

}
