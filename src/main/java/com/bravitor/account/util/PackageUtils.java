package com.bravitor.account.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class PackageUtils {

	/**
	 * MD5 (32 lower-case hex) of the first signing certificate of the app, "" when it has none.
	 */
	@SuppressWarnings("deprecation")
	public static String getSign(Context context) {
		try {
			PackageInfo info = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			if (signatures == null || signatures.length == 0) {
				return "";
			}
			byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * versionCode of the app's manifest, 0 when the package is not found.
	 */
	@SuppressWarnings("deprecation")
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * The channel built into the manifest, "yd" when there is none.
	 */
	public static String getLocalChannelId(Context context) {
		String channelId = MutilChannelPackageUtils.getChannelFromMeta(context);
		return channelId.isEmpty() ? "yd" : channelId;
	}

	/**
	 * The channel the payment server gave (preference "channelId"), else the local one.
	 */
	public static String getCHANNELID(Context context) {
		String channelId = PreferenceUtils.getPrefString("channelId", "");
		return TextUtils.isEmpty(channelId) ? getLocalChannelId(context) : channelId;
	}

	/**
	 * {"packageName":..,"versionCode":..,"channelId":..}; sent unencoded in a query, so it holds no '&' or '+'.
	 */
	public static String buildExt(Context context) {
		JSONObject ext = new JSONObject();
		try {
			ext.put("packageName", getPackageName(context));
			ext.put("versionCode", getVersionCode(context));
			ext.put("channelId", getCHANNELID(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ext.toString();
	}

	/**
	 * "k=v&k=v" with the keys in sorted order and the values as String.valueOf gives them.
	 */
	public static String mapToString(Map<String, ?> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(map).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(String.valueOf(entry.getValue()));
		}
		return sb.toString();
	}

}
