/*
 * Measures the display and status bar and captures the current window as bitmaps. The no-argument
 * size getters use the context stored by initScreenUtils and return -1 until it is set. The other
 * methods use the context or activity passed in. Screenshots render the decor view's drawing cache
 * and crop it to the screen size.
 */
package com.bravitor.account.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ScreenUtils {
	private static Context mContext;

	public static int getScreenHeight() {
		if (mContext == null) return -1;
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	/**
	 * 获取包含status bar的整个屏幕的截图
	 *
	 * @return Bitmap
	 */
	public static Bitmap getScreenShots(Activity activity) {
		View view = activity.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		// The crop starts at the top-left corner and spans the measured width and height, so it
		// includes the status bar area.
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache(), 0, 0, getScreenWidth(activity), getScreenHeight(activity));
		view.destroyDrawingCache();
		return bitmap;
	}

	/**
	 * 获取去除status bar的屏幕截图
	 *
	 * @return Bitmap
	 */
	public static Bitmap getScreenShotsWithoutStatusBar(Activity activity, Context context) {
		View view = activity.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap b1 = view.getDrawingCache();
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

		int width = getScreenWidth(activity);
		int height = getScreenHeight(activity);
		// Starts at the status bar height and drops that many rows. For a 1920-pixel screen with a
		// 72-pixel status bar, the result covers rows 72 to 1919 and is 1848 pixels tall.
		Bitmap b = Bitmap.createBitmap(b1, 0, getStatusBarHeight(context), width, height - getStatusBarHeight(context));
		// The cache is released only after the crop that reads from it.
		view.destroyDrawingCache();
		return b;
	}

	public static int getScreenWidth() {
		if (mContext == null) return -1;
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * getIdentifier returns 0 when the platform dimension is absent, and the result then stays 0.
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources()
				.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
			result = context.getResources().getDimensionPixelSize(resourceId);
		return result;
	}

	/**
	 * 获取标题栏高度
	 */
	public static int getTopBarHeight(Activity activity) {
		// getTop is measured from the content frame's parent, so this is the space above the
		// content inside that parent.
		return activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT)
				.getTop();
	}

	public static void initScreenUtils(Context context) {
		mContext = context;
	}
}
