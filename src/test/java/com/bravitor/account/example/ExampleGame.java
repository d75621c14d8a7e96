/*
 * Shows the call order a game follows: create its activity, call YDAccount.init, then call
 * LoginSDKActivity.login with a callback. The login screen is then built from the intent that
 * login started on the game. The callback only prints each outcome. After the main looper has run
 * for a while, the test prints which fragment the screen shows in yd_activity_login_content;
 * nothing is asserted.
 */
package com.bravitor.account.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.bravitor.account.YDAccount;
import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.listener.YDAccountCallback;
import com.bravitor.account.listener.YDAccountModel;
import com.bravitor.account.util.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays the game's part under Robolectric against the stand-in servers.
 * Run with the stand-in started: mvn -B -ntp test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	@Test
	public void run() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		YDAccount.init(game, "ydtest", "ydtestkey");
		LoginSDKActivity.login(game, "ydtest", "ydtestkey", new YDAccountCallback() {
			public void onSuccess(int type, YDAccountModel m) {
				System.out.println("game: onSuccess type=" + type + " uid=" + m.getUid() + " name=" + m.getAccountName());
			}

			public void onError(int type, int code, String msg) {
				System.out.println("game: onError type=" + type + " code=" + code + " " + msg);
			}

			public void onCancel() {
				System.out.println("game: onCancel");
			}

			public void onResult(String json) {
				System.out.println("game: onResult " + json);
			}
		});
		Intent next = shadowOf(game).getNextStartedActivity();
		LoginSDKActivity screen = Robolectric.buildActivity(LoginSDKActivity.class, next).setup().get();
		// Fifty rounds of running the main looper and sleeping 20 ms, about one second in all,
		// give background work time to post its results before the fragment is read.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Fragment shown = screen.getSupportFragmentManager().findFragmentById(ResUtils.getId("yd_activity_login_content"));
		System.out.println("SDK screen opened: " + screen.getClass().getSimpleName() + " showing "
				+ (shown == null ? "nothing" : shown.getClass().getSimpleName()));
	}
}
