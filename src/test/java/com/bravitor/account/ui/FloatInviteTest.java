/*
 * Tests the overlays shown after login: the float button that opens the user-centre page, the
 * share button with its invite dialog, and the announcement dialog. Before each test a new user is
 * registered on the test server and init runs on a new game activity. The login helper keeps its
 * screen in a field, so errorPaths can retry on that screen. Overlays are found among the views
 * held by Robolectric's window manager. After each test the server config is cleared, the share
 * view is destroyed if present, the user-centre view is removed and the user is logged out.
 */
package com.bravitor.account.ui;

import static com.bravitor.account.StandInClient.admin;
import static com.bravitor.account.StandInClient.openLogin;
import static com.bravitor.account.StandInClient.settle;
import static com.bravitor.account.StandInClient.unique;
import static com.bravitor.account.StandInClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bravitor.account.StandInClient;
import com.bravitor.account.StandInClient.Recorder;
import com.bravitor.account.YDAccount;
import com.bravitor.account.activity.LoginSDKActivity;
import com.bravitor.account.net.LoginServiceProxy;
import com.bravitor.account.util.ResUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FloatInviteTest {
	private Activity game;
	private String name;
	/**
	 * The screen opened by the latest login call; errorPaths types the correct password into it.
	 */
	private LoginSDKActivity screen;

	@Before
	public void registerAndInit() {
		name = unique("f");
		admin("POST", "/test/register?userName=" + name + "&password=secret77&tel=" + StandInClient.uniquePhone());
		game = Robolectric.buildActivity(Activity.class).setup().get();
		YDAccount.init(game, StandInClient.APP_ID, StandInClient.APP_KEY);
	}

	@After
	public void cleanUp() {
		admin("POST", "/test/config?invitationSwitch=0&invitationUrl=&inviteContent=&noticeTitle=&noticeContent=");
		if (shareButton() != null) {
			ShareFloatView.getInstance(game.getApplicationContext(), game).destroy();
		}
		UserCenterWebView.getInstance(game, LoginSDKActivity.mainHandler).removePoppedView();
		LoginSDKActivity.logout(game);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The float button opens the account's user centre; its bridge answers and closes; logout removes the button. */
	@Test
	public void floatButtonOpensUserCentre() throws Exception {
		Recorder r = login("secret77");
		waitFor(() -> r.model != null);
		floatButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WebView page = game.findViewById(ResUtils.getId("yd_user_center_webview"));
		// The user-centre URL carries the logged-in uid and token as query parameters.
		assertEquals(LoginServiceProxy.ACCOUNT_SERVER + "/usercenter?uid=" + r.model.getUid() + "&token=" + r.model.getToken(),
				shadowOf(page).getLastLoadedUrl());

		WebViewJsFunction bridge = (WebViewJsFunction) shadowOf(page).getJavascriptInterface("ydsdk");
		bridge.getAccount("onAccount");
		shadowOf(Looper.getMainLooper()).idle();
		String js = shadowOf(page).getLastEvaluatedJavascript();
		assertTrue(js, js.startsWith("onAccount(") && js.endsWith(")"));
		// The argument inside onAccount(...) is a JS string literal; wrapping it in brackets and
		// reading element 0 with JSONArray unescapes it, and substring(10) skips the ten
		// characters of onAccount(.
		JSONObject account = new JSONObject(new JSONArray("[" + js.substring(10, js.length() - 1) + "]").getString(0));
		assertEquals(r.model.getUid(), account.getString("uid"));
		assertEquals(name, account.getString("userName"));
		// The account JSON handed to the page must not carry a passwd field.
		assertFalse(account.has("passwd"));

		bridge.closePage();
		shadowOf(Looper.getMainLooper()).idle();
		// closePage must remove the webview from the game's window and destroy it.
		assertNull(game.findViewById(ResUtils.getId("yd_user_center_webview")));
		assertTrue(shadowOf(page).wasDestroyCalled());
		bridge.getAccount("late"); // page closed: the answer is dropped
		shadowOf(Looper.getMainLooper()).idle();

		LoginSDKActivity.logout(game);
		shadowOf(Looper.getMainLooper()).idle();
		// Logout must also remove the float button from the window manager.
		assertNull(floatButton());
	}

	/** Invite on: the button's dialog shows the invite text, copy puts the address in the clipboard, the box removes it. */
	@Test
	public void inviteCopiesDownloadAddress() throws Exception {
		String url = "http://127.0.0.1/d/" + unique("a");
		// Chinese text is URL-encoded so it reaches the server intact; config also asserts that
		// the server answered with code 200.
		config("invitationSwitch=1&invitationUrl=" + url + "&inviteContent=" + enc("邀请好友一起玩"));
		login("secret77");
		waitFor(() -> shareButton() != null);
		Dialog none = ShadowDialog.getLatestDialog();
		touch(MotionEvent.ACTION_DOWN, 500); // a drag: the window follows the finger, the view-local point stays
		touch(MotionEvent.ACTION_MOVE, 100);
		touch(MotionEvent.ACTION_UP, 100);
		// A press released 400 px from where it began counts as a drag and opens no dialog; a
		// press and release at the same raw x is a tap that opens the share dialog.
		assertSame(none, ShadowDialog.getLatestDialog());
		touch(MotionEvent.ACTION_DOWN, 100);
		touch(MotionEvent.ACTION_UP, 100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("邀请好友一起玩", ((TextView) dialog.findViewById(ResUtils.getId("yd_share_copy_text"))).getText().toString());
		dialog.findViewById(ResUtils.getId("yd_share_copy_btn")).performClick();
		// Copy must put the invitation URL in the clipboard, show a success toast and close the
		// dialog.
		assertEquals(url, clipboard().getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());

		shareButton().performClick();
		// Clicking the check box in the share button's dialog must take the share button off the
		// window manager.
		ShadowDialog.getLatestDialog().findViewById(ResUtils.getId("yd_share_check_box")).performClick();
		assertNull(shareButton());
	}

	/** The stand-in's announcement shows in the dialog; its button closes it. */
	@Test
	public void announcementShowsAndCloses() throws Exception {
		String content = "<p>" + unique("n") + " 维护通知</p>";
		config("noticeTitle=" + enc("公告") + "&noticeContent=" + enc(content));
		Dialog before = ShadowDialog.getLatestDialog();
		login("secret77");
		waitFor(() -> ShadowDialog.getLatestDialog() != before);
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView page = dialog.findViewById(ResUtils.getId("yd_announcement_page"));
		// The notice HTML must reach the page unchanged through loadDataWithBaseURL.
		assertEquals(content, shadowOf(page).getLastLoadDataWithBaseURL().data);
		assertEquals("公告", ((TextView) dialog.findViewById(ResUtils.getId("yd_announcement_title"))).getText().toString());
		dialog.findViewById(ResUtils.getId("yd_announcement_close")).performClick();
		assertFalse(dialog.isShowing());
	}

	/** Failed login: no buttons. No address: copy fails, clipboard kept. Empty notice: no dialog. Invite off: removed. */
	@Test
	public void errorPaths() throws Exception {
		config("invitationSwitch=1&noticeTitle=" + enc("公告"));
		Recorder r = login("wrong999");
		// A wrong password still produces a callback event, and settle gives any overlays time to
		// appear before the test asserts that none did.
		waitFor(() -> !r.events.isEmpty());
		settle();
		assertNull(floatButton());
		assertNull(shareButton());

		Dialog before = ShadowDialog.getLatestDialog();
		((EditText) screen.findViewById(ResUtils.getId("yd_commonlogin_password"))).setText("secret77");
		screen.findViewById(ResUtils.getId("yd_login_common_btn")).performClick();
		waitFor(() -> shareButton() != null);
		settle();
		assertSame(before, ShadowDialog.getLatestDialog());

		// invitationUrl was never set, so copy fails, and the clip placed here beforehand shows
		// that the clipboard is left as it was.
		clipboard().setPrimaryClip(ClipData.newPlainText("game", "kept"));
		shareButton().performClick();
		ShadowDialog.getLatestDialog().findViewById(ResUtils.getId("yd_share_copy_btn")).performClick();
		assertEquals("复制失败", ShadowToast.getTextOfLatestToast());
		assertEquals("kept", clipboard().getPrimaryClip().getItemAt(0).getText().toString());

		// With invites off, the next login must end with the float button present and the share
		// button gone.
		config("invitationSwitch=0");
		Recorder again = new Recorder();
		openLogin(game, again); // the game's next login signs in on its own
		waitFor(() -> again.model != null && shareButton() == null);
		assertNotNull(floatButton());
	}

	private Recorder login(String password) {
		Recorder r = new Recorder();
		screen = openLogin(game, r).get();
		screen.findViewById(ResUtils.getId("yd_login_common_tip")).performClick();
		((EditText) screen.findViewById(ResUtils.getId("yd_commonlogin_username"))).setText(name);
		((EditText) screen.findViewById(ResUtils.getId("yd_commonlogin_password"))).setText(password);
		screen.findViewById(ResUtils.getId("yd_login_common_btn")).performClick();
		return r;
	}

	private void touch(int action, int rawX) {
		// Every event keeps the view-local point at 10,10 while only rawX changes, which is how a
		// drag looks when the window moves with the finger.
		MotionEvent e = MotionEvent.obtain(0, 0, action, rawX, 300, 0);
		e.setLocation(10, 10);
		shareButton().dispatchTouchEvent(e);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void config(String query) {
		assertEquals("{\"code\":200}", admin("POST", "/test/config?" + query));
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private ClipboardManager clipboard() {
		return game.getSystemService(ClipboardManager.class);
	}

	private View floatButton() {
		// The float button is matched by its text resource, and the share button below by its view
		// id.
		String text = game.getString(ResUtils.getString("yd_float_view_text"));
		for (View v : windows()) {
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				return v;
			}
		}
		return null;
	}

	private View shareButton() {
		for (View v : windows()) {
			if (v.getId() == ResUtils.getId("yd_share_float")) {
				return v;
			}
		}
		return null;
	}

	private java.util.List<View> windows() {
		// Robolectric's window manager shadow lists the views added as windows, which is where
		// both overlay buttons are placed.
		return ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews();
	}
}
