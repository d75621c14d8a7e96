package com.bravitor.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.listener.YDAccountCallback;
import com.bravitor.account.listener.YDAccountModel;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.*;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: the stand-in's admin calls, waiting for HTTP answers, and the game's side of a login. */
public final class StandInClient {
	public static final String APP_ID = "ydtest";
	public static final String APP_KEY = "ydtestkey";
	private static int serial = (int) (System.nanoTime() % 100000);

	/** A name no other test has used on this stand-in run. */
	public static String unique(String prefix) {
		return prefix + Long.toString(System.currentTimeMillis() % 10000000L) + (serial++);
	}

	/** An unused mobile number: 139 and eight digits. */
	public static String uniquePhone() {
		return String.format("139%08d", (System.nanoTime() / 1000 + serial++) % 100000000L);
	}

	public static String admin(String method, String pathAndQuery) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("bravitor.account.server") + pathAndQuery).openConnection();
			c.setRequestMethod(method);
			if (method.equals("POST")) {
				c.setDoOutput(true);
				c.getOutputStream().close();
			}
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		} catch (Exception e) {
			throw new AssertionError("stand-in not reachable: " + e, e);
		}
	}

	public static JSONObject account(String userName) throws Exception {
		return new JSONObject(admin("GET", "/test/account?userName=" + userName));
	}

	/** Runs the main looper until the condition holds; HTTP answers arrive from other threads. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets answers that may still come arrive, for checks that nothing happened. */
	public static void settle() {
		long end = System.currentTimeMillis() + 700;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs action with the network cut: its requests reach a socket that drops them unanswered after it. */
	public static void offline(Runnable action) throws IOException {
		ProxySelector net = ProxySelector.getDefault();
		try (ServerSocket down = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			down.setSoTimeout(10000);
			ProxySelector.setDefault(new ProxySelector() {
				public List<Proxy> select(URI uri) {
					return List.of(new Proxy(Proxy.Type.HTTP, down.getLocalSocketAddress()));
				}

				public void connectFailed(URI uri, SocketAddress sa, IOException e) {
					throw new AssertionError(e);
				}
			});
			action.run();
			down.accept().close();
			settle();
		} finally {
			ProxySelector.setDefault(net);
		}
	}

	/** The game's callback, recording what it gets. */
	public static class Recorder implements YDAccountCallback {
		public final List<String> events = new ArrayList<>();
		public YDAccountModel model;
		public int type = -1;

		@Override
		public void onSuccess(int type, YDAccountModel model) {
			this.type = type;
			this.model = model;
			events.add("success");
		}

		@Override
		public void onError(int type, int code, String msg) {
			events.add("error " + code + " " + msg);
		}

		@Override
		public void onCancel() {
			events.add("cancel");
		}

		@Override
		public void onResult(String json) {
			events.add("result " + json);
		}
	}

	/** Calls LoginSDKActivity.login from the game activity and starts the login screen it asks for. */
	public static ActivityController<LoginSDKActivity> openLogin(Activity game, YDAccountCallback callback) {
		LoginSDKActivity.login(game, APP_ID, APP_KEY, callback);
		Intent next = shadowOf(game).getNextStartedActivity();
		return Robolectric.buildActivity(LoginSDKActivity.class, next).setup();
	}
}
