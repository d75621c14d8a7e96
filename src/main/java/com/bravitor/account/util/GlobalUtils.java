package com.bravitor.account.util;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class GlobalUtils {

	/**
	 * Put in the password field for a remembered account: 8 no-break spaces, which
	 * checkPasswd never accepts, so no typed password can equal it.
	 */
	private static final String SE_PASSWORD = "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";

	public static void setScreenOrientation(Activity activity, int orientation) {
		activity.setRequestedOrientation(orientation);
	}

	/**
	 * Landscape: the window takes widthShare of the screen width and heightShare of its height.
	 */
	public static void setDisplayPartams(Activity activity, double widthShare, double heightShare) {
		setWindowSize(activity, (int) (ScreenUtils.getScreenWidth(activity) * widthShare),
				(int) (ScreenUtils.getScreenHeight(activity) * heightShare));
	}

	/**
	 * Portrait: the window takes widthShare of the screen width; its height wraps the content.
	 */
	public static void setDisplayPartams(Activity activity, double widthShare) {
		setWindowSize(activity, (int) (ScreenUtils.getScreenWidth(activity) * widthShare),
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Orientation unknown: 0.9 of the shorter screen side wide; the height wraps the content.
	 */
	public static void setDisplayPartams(Activity activity) {
		int side = Math.min(ScreenUtils.getScreenWidth(activity), ScreenUtils.getScreenHeight(activity));
		setWindowSize(activity, (int) (side * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private static void setWindowSize(Activity activity, int width, int height) {
		Window window = activity.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = width;
		lp.height = height;
		window.setAttributes(lp);
	}

	public static String genSePassword() {
		return SE_PASSWORD;
	}

	// User name: 4-20 letters, digits or underscores (an 11-digit mobile number fits too).
	public static boolean checkLoginUserName(String userName) {
		return userName != null && (userName.matches("[A-Za-z0-9_]{4,20}") || RegularUtils.isMobile(userName));
	}

	// Password: 6-20 visible ASCII characters, no spaces.
	public static boolean checkPasswd(String passwd) {
		return passwd != null && passwd.matches("[\\x21-\\x7e]{6,20}");
	}

}
