/*
 * Reads and writes typed values in the app's default SharedPreferences through a static Context
 * that initPreferenceUtils must set first. Until then getters return their default, hasKey returns
 * false and setters and JSON helpers do nothing. Every write uses commit, so it is stored before
 * the call returns. Three helpers treat one preference string as a JSON object and read, change
 * and rewrite a single sub-key inside it.
 */
package com.bravitor.account.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceUtils {

	/**
	 * 当前账户
	 */
	public final static String CUR_ACCOUNT = "cur_account";
	public final static String LOGINSTATUS = "login_status";

	/**
	 * Null means not yet initialised; every method except clearPreference checks it before
	 * touching preferences.
	 */
	private static Context mContext;

	/**
	 * Works on the SharedPreferences passed in rather than the default file, so it needs no
	 * initialisation; it removes all keys in that file in one commit.
	 */
	public static void clearPreference(SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		editor.clear(); // 清空数据
		editor.commit(); // 提交修改
	}

	public static boolean getPrefBoolean(String key, boolean defValue) {
		if (mContext == null)
			return defValue;
		return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(key, defValue);
	}

	public static float getPrefFloat(String key, float defValue) {
		if (mContext == null)
			return defValue;
		return PreferenceManager.getDefaultSharedPreferences(mContext).getFloat(key, defValue);
	}

	public static int getPrefInt(String key, int defValue) {
		if (mContext == null)
			return defValue;
		return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(key, defValue);
	}

	public static long getPrefLong(String key, long defValue) {
		if (mContext == null)
			return defValue;
		return PreferenceManager.getDefaultSharedPreferences(mContext).getLong(key, defValue);
	}

	public static String getPrefString(String key, String defValue) {
		if (mContext == null)
			return defValue;
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, defValue);
	}

	public static boolean hasKey(String key) {
		if (mContext == null)
			return false;
		return PreferenceManager.getDefaultSharedPreferences(mContext).contains(key);
	}

	/**
	 * Stored as given; a later call replaces it, and every later call resolves the default
	 * preference file from it.
	 */
	public static void initPreferenceUtils(Context context) {
		mContext = context;
	}

	/**
	 * An absent key is read as "{}". The whole object is written back even if sub_key was not
	 * there. If the stored text is not valid JSON, the exception is printed and nothing is
	 * written.
	 */
	public static void removeJsonKey(String key, String sub_key) {
		if (sub_key == null || mContext == null) return;
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String js_data = mPref.getString(key, "{}");
		try {
			JSONObject objs = new JSONObject(js_data);
			objs.remove(sub_key);
			mPref.edit().putString(key, objs.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void setPrefBoolean(String key, boolean value) {
		if (mContext == null)
			return;
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(key, value).commit();
	}

	public static void setPrefFloat(String key, float value) {
		if (mContext == null)
			return;
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putFloat(key, value).commit();
	}

	public static void setPrefInt(String key, int value) {
		if (mContext == null)
			return;
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt(key, value).commit();
	}

	/**
	 * With key "k" holding {"a":1}, setPrefJson("k","b",2) stores an object with a:1 and b:2; a
	 * second call with 5 replaces the 2.
	 */
	public static void setPrefJson(String key, String sub_key, int value) {
		if (sub_key == null || mContext == null) return;
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String js_data = mPref.getString(key, "{}");
		try {
			JSONObject objs = new JSONObject(js_data);
			objs.put(sub_key, value);
			mPref.edit().putString(key, objs.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 以sub_key为键，把json对象存入key对应的json中。
	 */
	public static void setPrefJsonNoWriteOver(String key, String sub_key, JSONObject value) {
		// put replaces whatever sub_key held before, and the outer object is written back as one
		// string.
		if (sub_key == null || mContext == null) return;
		if (value == null)
			return;
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String js_data = mPref.getString(key, "{}");
		try {
			JSONObject objs = new JSONObject(js_data);
			objs.put(sub_key, value);
			mPref.edit().putString(key, objs.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void setPrefString(String key, String value) {
		if (mContext == null)
			return;
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(key, value).commit();
	}

	/**
	 * Long counterpart read back by getPrefLong.
	 */
	public static void setSettingLong(String key, long value) {
		if (mContext == null)
			return;
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong(key, value).commit();
	}

}
