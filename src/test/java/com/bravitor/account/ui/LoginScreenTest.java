package com.bravitor.account.ui;

import static com.bravitor.account.StandInClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.bravitor.account.YDAccount;
import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.activity.YdWebPayActivity;
import com.bravitor.account.util.*;
import com.bravitor.account.util.security.MD5Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
	private static final String PW = "secret77", N = "yd_commonlogin_username", P = "yd_commonlogin_password", GO = "yd_login_common_btn";

	/** Field rules and the agreement box send nothing; a wrong password; the right one (as the tel). */
	@Test
	public void nameAndPassword() throws Exception {
		String name = unique("u"), tel = uniquePhone(), uid = register(name, tel);
		Activity game = game();
		Recorder r = new Recorder();
		var c = openLogin(game, r);
		LoginSDKActivity s = c.get();
		click(s, "yd_login_common_tip");
		for (String[] b : new String[][] {{"", PW, N}, {name, "", P}, {"ab", PW, N}, {name, "12345", P}}) {
			type(s, b[0], b[1]);
			click(s, GO);
			assertNotNull(b[0] + b[1], edit(s, b[2]).getError());
			assertNull(edit(s, b[2].equals(N) ? P : N).getError());
		}
		type(s, name, PW);
		((CheckBox) v(s, "yd_login_agreement_box")).setChecked(false);
		click(s, GO);
		assertEquals("请勾选用户协议", toast());
		settle();
		assertEquals("请勾选用户协议", toast());
		assertTrue(r.events.isEmpty());
		((CheckBox) v(s, "yd_login_agreement_box")).setChecked(true);

		type(s, name, "wrong99");
		click(s, GO);
		waitFor(() -> !r.events.isEmpty());
		assertEquals("密码错误", toast());
		assertFalse(s.isFinishing());

		type(s, tel, PW);
		click(s, GO);
		waitFor(() -> r.model != null);
		assertEquals("欢迎" + name + "回来", toast());
		assertTrue(s.isFinishing());
		JSONObject cur = new JSONObject(PreferenceUtils.getPrefString("cur_account", "{}"));
		assertEquals(List.of(uid, name, MD5Utils.md5(PW)), List.of(cur.get("uid"), cur.get("userName"), cur.get("passwd")));
		assertTrue(new JSONObject(PreferenceUtils.getPrefString("account_password", "{}")).has(uid));
		assertEquals(0, r.type);
		assertEquals(uid, r.model.getUid());
		assertTrue(r.model.getToken().length() > 0 && r.model.getToken().equals(cur.get("token")));
		close(c, game);
	}

	/** Auto login; the list newest first; the cross; a picked account logs in with its saved password. */
	@Test
	public void savedAccounts() throws Exception {
		String a = unique("a"), b = unique("b"), uidA = register(a, uniquePhone()), uidB = register(b, uniquePhone());
		Activity game = game();
		typedLogin(game, a, null);
		Recorder auto = new Recorder();
		var c = openLogin(game, auto);
		waitFor(() -> auto.model != null);
		assertEquals(uidA, auto.model.getUid());
		assertTrue(c.get().isFinishing());
		close(c, game);
		typedLogin(game, b, game);

		Recorder r = new Recorder();
		c = openLogin(game, r);
		LoginSDKActivity s = c.get();
		click(s, "yd_commonlogin_recoreded_username");
		ListView list = (ListView) app().getLatestPopupWindow().getContentView();
		assertEquals(List.of(b, a), items(list));
		list.getAdapter().getView(0, null, list).findViewById(ResUtils.getId("yd_userinfo_item_delete_btn")).performClick();
		assertEquals(List.of(a), items(list));
		JSONObject saved = new JSONObject(PreferenceUtils.getPrefString("account_password", "{}"));
		assertTrue(!saved.has(uidB) && saved.has(uidA));
		list.performItemClick(null, 0, 0);
		assertEquals(a, edit(s, N).getText().toString());
		assertEquals(GlobalUtils.genSePassword(), edit(s, P).getText().toString());
		click(s, GO);
		waitFor(() -> r.model != null);
		assertEquals(uidA, r.model.getUid());
		close(c, game);
	}

	@Test
	public void links() throws Exception {
		var c = openLogin(game(), new Recorder());
		LoginSDKActivity s = c.get();
		click(s, "yd_login_agreement_text");
		var f = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(YdWebPayActivity.class.getName(), f.intent.getComponent().getClassName());
		assertEquals(2, f.requestCode);
		var web = Robolectric.buildActivity(YdWebPayActivity.class, f.intent).setup();
		String page = shadowOf((WebView) v(web.get(), "yd_web_pay_webview")).getLastLoadedUrl();
		assertTrue(page, page.endsWith("/help/user-agreement.html"));
		web.destroy();

		click(s, "yd_login_more_game");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof BoxDialog && d.isShowing());
		d.findViewById(ResUtils.getId("yd_box_dialog_no")).performClick();
		assertFalse(d.isShowing());

		app().checkActivities(true);
		try {
			click(s, "yd_login_qq_num");
			assertEquals("检查到您手机没有安装QQ，请安装后使用该功能", toast());
			Intent qq = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=800000000"));
			shadowOf(s.getPackageManager()).addResolveInfoForIntent(qq, new ResolveInfo());
			click(s, "yd_login_qq_num");
			assertEquals(qq.getData(), shadowOf(s).getNextStartedActivity().getData());
		} finally {
			app().checkActivities(false);
		}
		close(c, null);
	}

	/** Logout: auto login off, event sent, float gone; the next login shows the screen; closing it cancels. */
	@Test
	public void logout() throws Exception {
		String name = unique("o"), uid = register(name, uniquePhone());
		Activity game = game();
		typedLogin(game, name, null);
		assertEquals(1, floats(game));
		LoginSDKActivity.logout(game);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferenceUtils.getPrefBoolean("auto_logined_" + uid, true));
		assertEquals(0, floats(game));
		waitFor(() -> admin("GET", "/test/events").contains("{\"event\":\"logout\",\"uid\":\"" + uid + "\"}"));
		Recorder r = new Recorder();
		var c = openLogin(game, r);
		settle();
		assertFalse(c.get().isFinishing());
		assertEquals(name, edit(c.get(), N).getText().toString());
		close(c, null);
		assertEquals(List.of("cancel"), r.events);
	}

	private static String register(String name, String tel) throws Exception {
		return new JSONObject(admin("POST", "/test/register?userName=" + name + "&password=" + PW + "&tel=" + tel)).getString("uid");
	}

	private static Activity game() {
		Activity g = Robolectric.buildActivity(Activity.class).setup().get();
		YDAccount.init(g, APP_ID, APP_KEY);
		return g;
	}

	/** Logs in on the account tab, closes the screen, then logs out if out is given. */
	private static void typedLogin(Activity game, String name, Activity out) {
		Recorder r = new Recorder();
		var c = openLogin(game, r);
		click(c.get(), "yd_login_common_tip");
		type(c.get(), name, PW);
		click(c.get(), GO);
		waitFor(() -> r.model != null);
		close(c, out);
	}

	/** Destroys the screen; with game, logs out too. */
	private static void close(ActivityController<LoginSDKActivity> c, Activity game) {
		c.pause().stop().destroy();
		if (game != null)
			LoginSDKActivity.logout(game);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static <T extends View> T v(Activity s, String id) {
		return s.findViewById(ResUtils.getId(id));
	}

	private static EditText edit(Activity s, String id) {
		return v(s, id);
	}

	private static void click(Activity s, String id) {
		v(s, id).performClick();
	}

	private static void type(Activity s, String name, String pw) {
		edit(s, N).setError(null);
		edit(s, P).setError(null);
		edit(s, N).setText(name);
		edit(s, P).setText(pw);
	}

	private static List<Object> items(ListView list) {
		List<Object> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			out.add(list.getItemAtPosition(i));
		return out;
	}

	/** Float buttons in the game's window. */
	private static int floats(Activity game) {
		String text = game.getString(ResUtils.getString("yd_float_view_text"));
		return (int) ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews().stream()
				.filter(x -> x instanceof TextView && text.contentEquals(((TextView) x).getText())).count();
	}
}
