package com.bravitor.account.ui;

import static com.bravitor.account.StandInClient.admin;
import static com.bravitor.account.StandInClient.openLogin;
import static com.bravitor.account.StandInClient.settle;
import static com.bravitor.account.StandInClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravitor.account.StandInClient;
import com.bravitor.account.YDAccount;
import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GuestPhoneTest {
	private final StandInClient.Recorder recorder = new StandInClient.Recorder();
	private Activity game;
	private LoginSDKActivity screen;
	private ActivityController<LoginSDKActivity> controller;
	private boolean switchedOff;

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void restore() {
		if (switchedOff) {
			admin("POST", "/test/config?oneRegisterSwitch=1");
		}
		LoginSDKActivity.logout(game);
		settle();
	}

	/** Guest: one account per tap within five seconds, toast, image, saved as quickRegist, game gets it; switch 0 hides the button. */
	@Test
	public void guestButtonLogsInNewAccount() throws Exception {
		init(1);
		click("yd_login_tourist_btn");
		click("yd_login_tourist_btn");
		waitFor(() -> recorder.events.size() >= 2);
		settle();

		assertEquals(Arrays.asList("success", "success"), recorder.events);
		assertEquals(LoginSDKActivity.CALLBACK_TYPE_LOGIN, recorder.type);
		String name = recorder.model.getAccountName();
		assertEquals(StandInClient.account(name).getString("uid"), recorder.model.getUid());
		assertTrue(ShadowToast.showedToast(string("yd_login_sdk_activity_success_in_quick_registing")));
		assertEquals(1, pictures());
		JSONObject saved = new JSONObject(PreferenceUtils.getPrefString("cur_account", "{}"));
		assertEquals(name, saved.getString("userName"));
		assertEquals("quickRegist", saved.getString("caller"));
		assertEquals(1, saved.getInt("isQR"));

		LoginSDKActivity.logout(game);
		switchOff();
		init(0);
		assertEquals(name, field("yd_commonlogin_username").getText().toString());
		assertEquals(View.INVISIBLE, view("yd_login_with_tourist_layout").getVisibility());
		assertEquals(View.VISIBLE, view("yd_login_no_tourist_layout").getVisibility());
	}

	/** The stand-in refuses a guest (switch 0): its message shows, the game gets onError, the guest button hides. */
	@Test
	public void refusedGuestShowsMessageAndHidesButton() {
		switchOff();
		init(0);
		click("yd_login_tourist_btn");
		waitFor(() -> !recorder.events.isEmpty());

		assertEquals(Collections.singletonList("error 403 游客注册已关闭"), recorder.events);
		assertEquals("游客注册已关闭", ShadowToast.getTextOfLatestToast());
		assertEquals(0, pictures());
		assertEquals(View.INVISIBLE, view("yd_login_with_tourist_layout").getVisibility());
		assertEquals(View.VISIBLE, view("yd_login_no_tourist_layout").getVisibility());
	}

	/** Phone: tab first, code with a sixty-second countdown, new phone registers and logs in as telRegist. */
	@Test
	public void phoneCodeRegistersAndLogsIn() throws Exception {
		String phone = StandInClient.uniquePhone();
		init(1);
		field("yd_phonelogin_username").setText(phone);
		getCode();
		TextView codeButton = (TextView) view("yd_commonlogin_forget_password");
		assertTrue(codeButton.getText().toString().endsWith("秒"));
		idle(59);
		assertFalse(codeButton.isEnabled());
		idle(2);
		assertTrue(codeButton.isEnabled());
		assertEquals(string("yd_retrieve_send_business_code"), codeButton.getText().toString());

		field("yd_phonelogin_password").setText(code(phone));
		click("yd_login_common_btn");
		waitFor(() -> recorder.model != null);

		assertEquals(Collections.singletonList("success"), recorder.events);
		assertEquals(LoginSDKActivity.CALLBACK_TYPE_LOGIN, recorder.type);
		assertEquals(phone, recorder.model.getPhoneNumber());
		assertEquals(phone, StandInClient.account(recorder.model.getAccountName()).getString("tel"));
		assertEquals(1, pictures());
		assertEquals("telRegist", new JSONObject(PreferenceUtils.getPrefString("cur_account", "{}")).getString("caller"));
	}

	/** Field errors send nothing; a wrong code shows the stand-in's message; a bound phone logs into its account. */
	@Test
	public void phoneErrorsAndBoundPhone() throws Exception {
		String phone = StandInClient.uniquePhone();
		String uid = new JSONObject(admin("POST", "/test/register?userName=" + StandInClient.unique("p") + "&password=secret77&tel=" + phone)).getString("uid");
		init(1);
		click("yd_commonlogin_forget_password");
		assertEquals(string("yd_retrieve_phone_num_can_not_be_null"), error("yd_phonelogin_username"));
		field("yd_phonelogin_username").setText("1234567");
		click("yd_commonlogin_forget_password");
		assertEquals(string("yd_retrieve_phone_format_is_illegal"), error("yd_phonelogin_username"));
		assertEquals(string("yd_retrieve_send_business_code"), ((TextView) view("yd_commonlogin_forget_password")).getText().toString());
		click("yd_login_common_btn");
		assertEquals(string("yd_retrieve_please_input_legal_phone_number"), error("yd_phonelogin_username"));
		field("yd_phonelogin_username").setText(phone);
		click("yd_login_common_btn");
		assertEquals(string("yd_retrieve_please_input_verificationcode"), error("yd_phonelogin_password"));

		getCode();
		String code = code(phone);
		field("yd_phonelogin_password").setText(code.equals("000000") ? "111111" : "000000");
		click("yd_login_common_btn");
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		settle();
		assertTrue(recorder.events.isEmpty());

		field("yd_phonelogin_password").setText(code);
		click("yd_login_common_btn");
		waitFor(() -> recorder.model != null);
		assertEquals(uid, recorder.model.getUid());
		assertEquals(0, pictures());

		TextView codeButton = (TextView) view("yd_commonlogin_forget_password");
		controller.pause().stop().destroy(); // leaving the screen stops the countdown
		String left = codeButton.getText().toString();
		assertTrue(left.endsWith("秒"));
		idle(5);
		assertEquals(left, codeButton.getText().toString());
	}

	private void init(int registerSwitch) {
		YDAccount.init(game, StandInClient.APP_ID, StandInClient.APP_KEY);
		waitFor(() -> PreferenceUtils.getPrefInt("limit_register", -1) == registerSwitch);
		controller = openLogin(game, recorder);
		screen = controller.get();
	}

	private void switchOff() {
		switchedOff = true;
		admin("POST", "/test/config?oneRegisterSwitch=0");
	}

	private void getCode() {
		click("yd_commonlogin_forget_password");
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String code(String phone) throws Exception {
		return new JSONObject(admin("GET", "/test/code?tel=" + phone)).getString("verifyCode");
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private int pictures() {
		File[] files = game.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		return files == null ? 0 : files.length;
	}

	private View view(String id) {
		return screen.findViewById(ResUtils.getId(id));
	}

	private EditText field(String id) {
		return (EditText) view(id);
	}

	private String error(String id) {
		return String.valueOf(field(id).getError());
	}

	private void click(String id) {
		view(id).performClick();
	}

	private String string(String name) {
		return game.getString(ResUtils.getString(name));
	}
}
