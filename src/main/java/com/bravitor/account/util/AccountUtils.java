package com.bravitor.account.util;

/**
 * The app id and open key the game passed to login; the account requests are signed with the key.
 */
public class AccountUtils {

	private static String APPID = "";
	private static String openKey = "";

	public static String getAPPID() {
		return APPID;
	}

	public static void setAPPID(String appid) {
		APPID = appid;
	}

	public static String getOpenKey() {
		return openKey;
	}

	public static void setOpenKey(String key) {
		openKey = key;
	}

}
