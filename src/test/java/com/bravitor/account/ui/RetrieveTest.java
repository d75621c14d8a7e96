package com.bravitor.account.ui;

import static com.bravitor.account.StandInClient.admin;
import static com.bravitor.account.StandInClient.unique;
import static com.bravitor.account.StandInClient.uniquePhone;
import static com.bravitor.account.StandInClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravitor.account.StandInClient;
import com.bravitor.account.YDAccount;
import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.util.ResUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RetrieveTest {
	private LoginSDKActivity screen;
	private final StandInClient.Recorder recorder = new StandInClient.Recorder();

	/** Phone, code from the stand-in and a new password reset it; back on the login screen only the new one logs in. */
	@Test
	public void resetPasswordThenLogIn() throws Exception {
		String name = unique("r"), tel = uniquePhone();
		String uid = new JSONObject(admin("POST", "/test/register?userName=" + name + "&password=oldpass1&tel=" + tel)).getString("uid");
		Activity game = openReset();

		type("yd_reset_phone", tel);
		TextView codeButton = (TextView) view("yd_reset_btn_code");
		codeButton.performClick();
		waitFor(() -> !codeButton.isEnabled());
		assertTrue(codeButton.getText().toString().endsWith("秒"));
		type("yd_reset_verifyCode", new JSONObject(admin("GET", "/test/code?tel=" + tel)).getString("verifyCode"));
		type("yd_reset_password", "newpass2");
		view("yd_reset_confirm_btn").performClick();
		waitFor(() -> current() instanceof LoginFragment);
		assertEquals("密码已重置，请用新密码登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginSDKActivity.CALLBACK_TYPE_RETRIEVE, recorder.type);
		assertEquals(uid, recorder.model.getUid());

		logIn(name, "oldpass1");
		waitFor(() -> recorder.events.size() == 2);
		assertEquals("error 403 密码错误", recorder.events.get(1));
		assertFalse(screen.isFinishing());
		logIn(name, "newpass2");
		waitFor(() -> recorder.events.size() == 3);
		assertEquals(LoginSDKActivity.CALLBACK_TYPE_LOGIN, recorder.type);
		assertEquals(uid, recorder.model.getUid());
		assertTrue(screen.isFinishing());
		LoginSDKActivity.logout(game);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Field errors send nothing; the stand-in's refusals are toasted; the code button counts down to its text; back returns. */
	@Test
	public void errorPaths() throws Exception {
		String tel = uniquePhone();
		admin("POST", "/test/register?userName=" + unique("r") + "&password=oldpass1&tel=" + tel);
		openReset();
		EditText phone = (EditText) view("yd_reset_phone"), code = (EditText) view("yd_reset_verifyCode"),
				password = (EditText) view("yd_reset_password");
		TextView codeButton = (TextView) view("yd_reset_btn_code");
		View confirm = view("yd_reset_confirm_btn");

		codeButton.performClick();
		assertEquals("手机号不能为空", phone.getError().toString());
		phone.setText("12345");
		codeButton.performClick();
		assertEquals("手机号格式不正确", phone.getError().toString());
		confirm.performClick();
		assertEquals("请输入正确的手机号", phone.getError().toString());
		phone.setText(tel);
		confirm.performClick();
		assertEquals("请输入验证码", code.getError().toString());
		code.setText("000000");
		confirm.performClick();
		assertEquals("请输入新密码", password.getError().toString());
		password.setText("abc12");
		confirm.performClick();
		assertEquals("密码应为6-20位字母、数字或符号，不能有空格", password.getError().toString());
		StandInClient.settle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(recorder.events.isEmpty());
		assertTrue(codeButton.isEnabled());

		phone.setText(uniquePhone());
		codeButton.performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("获取验证码失败：该手机号未绑定账号", ShadowToast.getTextOfLatestToast());
		assertTrue(codeButton.isEnabled());

		phone.setText(tel);
		codeButton.performClick();
		waitFor(() -> !codeButton.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(codeButton.isEnabled());
		assertEquals("获取验证码", codeButton.getText().toString());
		String sent = new JSONObject(admin("GET", "/test/code?tel=" + tel)).getString("verifyCode");
		code.setText(sent.equals("000000") ? "111111" : "000000");
		password.setText("newpass2");
		confirm.performClick();
		waitFor(() -> recorder.events.size() == 1);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(current() instanceof RetrieveFragment);

		StandInClient.offline(() -> { // the code request fails after the screen has gone back
			codeButton.performClick();
			view("yd_reset_back").performClick();
			waitFor(() -> current() instanceof LoginFragment);
		});
	}

	/** The game's start, then the login screen's "forget password" link on the name/password tab. */
	private Activity openReset() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		YDAccount.init(game, StandInClient.APP_ID, StandInClient.APP_KEY);
		screen = StandInClient.openLogin(game, recorder).get();
		view("yd_login_common_tip").performClick();
		view("yd_commonlogin_forget_password").performClick();
		waitFor(() -> current() instanceof RetrieveFragment);
		return game;
	}

	private void logIn(String name, String password) {
		view("yd_login_common_tip").performClick();
		type("yd_commonlogin_username", name);
		type("yd_commonlogin_password", password);
		view("yd_login_common_btn").performClick();
	}

	private Fragment current() {
		return screen.getSupportFragmentManager().findFragmentById(ResUtils.getId("yd_activity_login_content"));
	}

	private View view(String id) {
		return screen.findViewById(ResUtils.getId(id));
	}

	private void type(String id, String text) {
		((EditText) view(id)).setText(text);
	}
}
