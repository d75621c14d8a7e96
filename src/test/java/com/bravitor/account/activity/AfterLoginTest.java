/*
 * Robolectric tests of what follows a login: phone binding, real-name checks, the play-time
 * heartbeat and binding a game user id, each driven through the SDK screens against a test server
 * set up with admin calls. A test first creates an account with register, then login starts the
 * screen the game would open, types that name (or relies on auto-login when given null) and waits
 * for the recorder to get a model. The game activity and the recorder are shared by every login in
 * a test; tearDown resets the server config and logs the game out.
 */
package com.bravitor.account.activity;

import static com.bravitor.account.StandInClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.bravitor.account.YDAccount;
import com.bravitor.account.ui.*;
import com.bravitor.account.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AfterLoginTest {
	private Activity game;
	private final Recorder rec = new Recorder();

	@After
	public void tearDown() {
		// Restores the config the tests change: real name off, box switch 0, a 60 second interval
		// and playLimit 3600.
		admin("POST", "/test/config?identitySwitch=false&identityBoxSwitch=0&interval=60&playLimit=3600");
		LoginSDKActivity.registerSwitchUserCallback(null);
		if (game != null) {
			LoginSDKActivity.logout(game);
			// Runs the main-looper work the logout posted before the next test starts.
			idleFor(0);
		}
	}

	/** A new account at the stand-in; tel "" for none. */
	private static String register(String tel) {
		String name = unique("a");
		// Every account gets password pw123456, which login types.
		admin("POST", "/test/register?userName=" + name + "&password=pw123456&tel=" + tel);
		return name;
	}

	private void start() {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		YDAccount.init(game, APP_ID, APP_KEY);
	}

	/** The SDK screen the game has just started. */
	private ActivityController<LoginSDKActivity> next() {
		ActivityController<LoginSDKActivity> c = Robolectric.buildActivity(LoginSDKActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		idleFor(0);
		return c;
	}

	/** The game logs in: the name typed, or (null) the SDK's auto-login. */
	private ActivityController<LoginSDKActivity> login(String name) {
		// Only the first login builds the game activity and inits the SDK; later ones reuse both.
		if (game == null) start();
		// Cleared so the wait below ends on this login's onSuccess, not an earlier one.
		rec.model = null;
		LoginSDKActivity.login(game, APP_ID, APP_KEY, rec);
		ActivityController<LoginSDKActivity> c = next();
		if (name != null) {
			// Clicking the tip brings up the name-and-password form whose fields are filled next.
			v(c.get(), "yd_login_common_tip").performClick();
			text(c.get(), "yd_commonlogin_username", name);
			text(c.get(), "yd_commonlogin_password", "pw123456");
			v(c.get(), "yd_login_common_btn").performClick();
		}
		waitFor(() -> rec.model != null);
		return c;
	}

	private static View v(Activity a, String id) {
		return a.findViewById(ResUtils.getId(id));
	}

	private static void text(Activity a, String id, String s) {
		((EditText) v(a, id)).setText(s);
	}

	private static String error(Activity a, String id) {
		return String.valueOf(((EditText) v(a, id)).getError());
	}

	private static Fragment shown(Activity a) {
		// The fragment in the login content container tells which step the screen is on.
		return ((LoginSDKActivity) a).getSupportFragmentManager().findFragmentById(ResUtils.getId("yd_activity_login_content"));
	}

	/** A field of the stand-in's record of the account. */
	private static String field(String name, String key) {
		try {
			return account(name).get(key).toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void idleFor(int seconds) {
		// Advances the main looper clock, running tasks due in that time; 0 runs only what is due
		// now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void bindsPhone() throws Exception {
		LoginSDKActivity s = login(register("")).get();
		// An account without a phone lands on the binding step.
		assertTrue(shown(s) instanceof BindingFragment);
		String tel = uniquePhone();
		text(s, "yd_binding_tel", tel);
		v(s, "yd_binding_btn_code").performClick();
		// The code is sent asynchronously, so the server is polled until it holds one for this
		// number.
		waitFor(() -> admin("GET", "/test/code?tel=" + tel).contains("verifyCode"));
		text(s, "yd_binding_verifyCode", new JSONObject(admin("GET", "/test/code?tel=" + tel)).getString("verifyCode"));
		v(s, "yd_binding_confirm_btn").performClick();
		waitFor(s::isFinishing);
		// A second, automatic login reports the bound number, so the server kept it.
		login(null);
		assertEquals(tel, rec.model.getPhoneNumber());
	}

	/** Empty phone and a wrong code keep the screen; skipping closes it; it does not come again. */
	@Test
	public void bindingRules() {
		LoginSDKActivity s = login(register("")).get();
		v(s, "yd_binding_btn_code").performClick();
		// The empty-phone error is shown on the field before any request.
		assertEquals("手机号不能为空", error(s, "yd_binding_tel"));
		text(s, "yd_binding_tel", uniquePhone());
		text(s, "yd_binding_verifyCode", "000000");
		v(s, "yd_binding_confirm_btn").performClick();
		// The server rejects the wrong code, a toast reports it and the screen stays open.
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(s.isFinishing());
		v(s, "yd_binding_skip").performClick();
		assertTrue(s.isFinishing());
		// After skipping, the next login finishes at once instead of asking to bind again.
		assertTrue(login(null).get().isFinishing());
	}

	@Test
	public void realName() throws Exception {
		admin("POST", "/test/config?identitySwitch=true");
		String name = register(uniquePhone());
		ActivityController<LoginSDKActivity> c = login(name);
		LoginSDKActivity s = c.get();
		// The notice after login leads to the real-name form; idleFor(0) lets the fragment change
		// take effect.
		v(s, "yd_authentication_notice_go").performClick();
		idleFor(0);
		assertTrue(shown(s) instanceof RealNameFragment);
		assertEquals(View.VISIBLE, v(s, "yd_realname_close").getVisibility());
		text(s, "yd_realname_edit", "张三");
		text(s, "yd_realname_number", "110101199001011234");
		v(s, "yd_realname_binding").performClick();
		waitFor(s::isFinishing);
		// The last event is the onResult JSON; result 1, the saved authState and the server's
		// record all show the check passed.
		String result = rec.events.get(rec.events.size() - 1).substring("result ".length());
		assertEquals(1, new JSONObject(result).getInt("result"));
		assertEquals(1, PreferenceUtils.getPrefInt("authState", 0));
		assertEquals("1", field(name, "authState"));

		c.destroy(); // the screen opened on its own: a success closes it without onCancel
		// goRealName opens the form as a screen of its own; completing it must not send onCancel
		// either.
		YDAccount.getInstance().goRealName(null);
		ActivityController<LoginSDKActivity> direct = next();
		text(direct.get(), "yd_realname_edit", "张三");
		text(direct.get(), "yd_realname_number", "110101199001011234");
		v(direct.get(), "yd_realname_binding").performClick();
		waitFor(direct.get()::isFinishing);
		direct.destroy();
		assertFalse(rec.events.contains("cancel"));
	}

	/** Box switch 1: no close control; field errors; tips; the back arrow logs out; goRealName. */
	@Test
	public void realNameRules() {
		admin("POST", "/test/config?identitySwitch=true&identityBoxSwitch=1");
		String name = register(uniquePhone());
		LoginSDKActivity s = login(name).get();
		v(s, "yd_authentication_notice_go").performClick();
		idleFor(0);
		assertEquals(View.INVISIBLE, v(s, "yd_realname_close").getVisibility());
		v(s, "yd_realname_binding").performClick();
		assertEquals("请输入名字", error(s, "yd_realname_edit"));
		text(s, "yd_realname_edit", "张三");
		v(s, "yd_realname_binding").performClick();
		assertEquals("请输入身份证号", error(s, "yd_realname_number"));
		// 17 digits, one short, so the length check fires; settle then shows no request changed
		// authState.
		text(s, "yd_realname_number", "11010119900101123");
		v(s, "yd_realname_binding").performClick();
		assertEquals("身份证号位数不正确", error(s, "yd_realname_number"));
		settle();
		assertEquals("0", field(name, "authState"));
		v(s, "yd_realname_tips").performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof TipsDialog && ShadowDialog.getLatestDialog().isShowing());

		boolean[] switched = {false};
		// On this forced form the back arrow logs out: it finishes, fires the switch-user callback
		// and clears login_status.
		LoginSDKActivity.registerSwitchUserCallback(() -> switched[0] = true);
		v(s, "yd_realname_back").performClick();
		assertTrue(s.isFinishing() && switched[0]);
		assertFalse(PreferenceUtils.getPrefBoolean("login_status", true));

		YDAccount.getInstance().goRealName(null);
		Activity direct = next().get();
		assertTrue(shown(direct) instanceof RealNameFragment);
		// Opened directly, the form shows its close control even with box switch 1.
		assertEquals(View.VISIBLE, v(direct, "yd_realname_close").getVisibility());
	}

	/** Once the screen closes a beat goes out; the next one comes at the interval answered. */
	@Test
	public void heartbeat() throws Exception {
		admin("POST", "/test/config?interval=30");
		String name = register(uniquePhone());
		login(name).destroy();
		// The first beat, sent once the screen closes, leaves playSeconds at 0; the real second of
		// sleep passes before the next beat.
		idleFor(2);
		settle();
		Thread.sleep(1000);
		idleFor(29);
		settle();
		// 2 + 29 seconds is still short of the 30 second interval counted from that beat, so no
		// second beat has counted play time.
		assertEquals("0", field(name, "playSeconds"));
		idleFor(1);
		waitFor(() -> !field(name, "playSeconds").equals("0"));
	}

	/** A bind lost to the network goes again at the next beat; used-up play time opens real name. */
	@Test
	public void heartbeatRules() throws Exception {
		// A play limit of 0 means the first beat finds the play time used up.
		admin("POST", "/test/config?playLimit=0");
		String name = register(uniquePhone());
		ActivityController<LoginSDKActivity> c = login(name);
		// bindGameUserId answers true while logged in although the request goes unanswered
		// offline, so the server still lists no ids.
		offline(() -> assertTrue(LoginSDKActivity.bindGameUserId("g-lost")));
		assertEquals("[]", field(name, "gameUids"));
		c.destroy();
		// Once the screen closes, the next beat sends the lost bind again and opens real name with
		// no close control.
		idleFor(2);
		waitFor(() -> field(name, "gameUids").contains("g-lost"));
		Activity timeout = next().get();
		assertTrue(shown(timeout) instanceof RealNameFragment);
		assertEquals(View.INVISIBLE, v(timeout, "yd_realname_close").getVisibility());
	}

	@Test
	public void bindsGameUserId() {
		String name = register(uniquePhone());
		start();
		// Before any login there is no user to bind to, so it returns false.
		assertFalse(LoginSDKActivity.bindGameUserId("g1"));
		login(name);
		assertTrue(LoginSDKActivity.bindGameUserId("g1"));
		waitFor(() -> field(name, "gameUids").contains("g1"));
	}
}
