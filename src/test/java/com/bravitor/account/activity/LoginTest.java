/*
 * Drives a full login through the SDK's login screen under Robolectric. A user registered on the
 * test server through admin is typed into the screen, and the callback recorder must receive a
 * login-type result whose uid and account name match that registration. YDAccount.init runs on the
 * game activity before LoginSDKActivity.login, and the screen is then built from the intent that
 * login started on the game.
 */
package com.bravitor.account.activity;

import static com.bravitor.account.StandInClient.admin;
import static com.bravitor.account.StandInClient.unique;
import static com.bravitor.account.StandInClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.bravitor.account.StandInClient;
import com.bravitor.account.YDAccount;
import com.bravitor.account.util.ResUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/** A name and password registered at the stand-in, typed into the login screen, reach the game. */
	@Test
	public void typedAccountReachesGame() throws Exception {
		String name = unique("u");
		JSONObject registered = new JSONObject(admin("POST", "/test/register?userName=" + name + "&password=secret77&tel=" + StandInClient.uniquePhone()));
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		YDAccount.init(game, StandInClient.APP_ID, StandInClient.APP_KEY);
		StandInClient.Recorder recorder = new StandInClient.Recorder();
		LoginSDKActivity.login(game, StandInClient.APP_ID, StandInClient.APP_KEY, recorder);
		// login only starts an activity on the game, and Robolectric records that intent; building
		// LoginSDKActivity from the same intent hands the screen what login passed to it.
		ActivityController<LoginSDKActivity> controller = Robolectric.buildActivity(LoginSDKActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		LoginSDKActivity screen = controller.get();

		// The tip view is clicked before the fields are filled, as every typed login in these
		// tests does.
		screen.findViewById(ResUtils.getId("yd_login_common_tip")).performClick();
		((EditText) screen.findViewById(ResUtils.getId("yd_commonlogin_username"))).setText(name);
		((EditText) screen.findViewById(ResUtils.getId("yd_commonlogin_password"))).setText("secret77");
		screen.findViewById(ResUtils.getId("yd_login_common_btn")).performClick();
		waitFor(() -> recorder.model != null);

		assertEquals(LoginSDKActivity.CALLBACK_TYPE_LOGIN, recorder.type);
		assertEquals(registered.getString("uid"), recorder.model.getUid());
		assertEquals(name, recorder.model.getAccountName());
		// The screen is torn down and the user logged out only after the asserts have read the
		// recorder.
		controller.pause().stop().destroy();
		LoginSDKActivity.logout(game);
	}
}
