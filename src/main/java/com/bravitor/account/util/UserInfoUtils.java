package com.bravitor.account.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Account files: a picture of a new account for the player, and text files kept outside the app's
 * own data folder (shared storage) so the saved accounts and the device id survive a reinstall.
 */
public class UserInfoUtils {

	/**
	 * Draws the two lines (account, recovery code) in black on a white PNG in the app's pictures
	 * folder. Returns the file, or null when it could not be written.
	 */
	public static File saveUserInfoBitmap(Activity activity, String line1, String line2) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(40);
		int padding = 40;
		int lineHeight = 60;
		int width = (int) Math.max(paint.measureText(line1), paint.measureText(line2)) + 2 * padding;
		int height = 2 * lineHeight + 2 * padding;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawText(line1, padding, padding + lineHeight - 15, paint);
		canvas.drawText(line2, padding, padding + 2 * lineHeight - 15, paint);
		File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			Log.e("hz", "saveUserInfoBitmap: no pictures folder");
			return null;
		}
		dir.mkdirs();
		File file = new File(dir, "yd_account_" + System.currentTimeMillis() + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file;
		} catch (IOException e) {
			Log.e("hz", "saveUserInfoBitmap: " + e);
			return null;
		}
	}

	/**
	 * Writes content (UTF-8) to dirPath/fileName, replacing the file and creating the folders.
	 */
	public static void writeTxtToFile(String content, String dirPath, String fileName) {
		File dir = new File(dirPath);
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.e("hz", "writeTxtToFile: " + e);
		}
	}

	/**
	 * The file fileName of getUserInfoPath, "" when missing.
	 */
	public static String readTxtFile(Context context, String fileName) {
		return readFile(new File(getUserInfoPath(context), fileName));
	}

	@SuppressWarnings("deprecation")
	public static String getUserInfoPath(Context context) {
		return Environment.getExternalStorageDirectory().getPath() + "/Android/ydsdk/";
	}

	/**
	 * The file fileName of getUdidInfoPath(context, subDir), "" when missing.
	 */
	public static String getUdidInfo(Context context, String subDir, String fileName) {
		return readFile(new File(getUdidInfoPath(context, subDir), fileName));
	}

	@SuppressWarnings("deprecation")
	public static String getUdidInfoPath(Context context, String subDir) {
		return Environment.getExternalStorageDirectory().getPath() + subDir;
	}

	private static String readFile(File file) {
		if (!file.isFile()) {
			return "";
		}
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.e("hz", "readFile: " + e);
			return "";
		}
	}

}
