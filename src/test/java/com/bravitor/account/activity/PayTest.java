/*
 * Exercises the SDK's payment side under Robolectric against the test server. It covers init's
 * device activation and channel config, the checkout screen and its hand-off to web pay, and
 * result codes reaching the pay callback over simulated time. It also covers role-creation events,
 * input rules and the real-name gate before paying. Every test starts from game(), directly or
 * through initGame, which resets YdPay's statics and a private click timestamp. Each pay call
 * appends its result code to codes, and after() checks that a code arrives only once a given
 * number of looper seconds has passed.
 */
package com.bravitor.account.activity;

import static com.bravitor.account.StandInClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.preference.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.bravitor.account.YDAccount;
import com.bravitor.account.net.YdPayHttpUsage;
import com.bravitor.account.ui.*;
import com.bravitor.account.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
	/**
	 * Result codes from the pay callback, in arrival order; JUnit makes a new instance per test,
	 * so each test starts with an empty list.
	 */
	private final List<Integer> codes = new ArrayList<>();

	@Test
	public void init() throws Exception {
		String ch = unique("ch");
		// oneRegisterSwitch=0 on the server must show up as limit_register 0 in preferences; the
		// finally block puts channelId back to empty and the switch back to 1.
		admin("POST", "/test/config?channelId=" + ch + "&oneRegisterSwitch=0");
		try {
			Activity g = game();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(g);
			// A pending order and a saved-password file are seeded first so init's handling of
			// each can be checked: the order must be cleared to {} and the file's text copied into
			// account_password.
			sp.edit().putString("pay_order", "{\"left1\":1}").commit();
			UserInfoUtils.writeTxtToFile("{\"n1\":\"pw\"}", UserInfoUtils.getUserInfoPath(g), "y_uid");
			// inits() is read before the first init so that the two init calls together can be
			// shown to add exactly one init event on the server.
			int inits = inits();
			YDAccount.init(g, APP_ID, APP_KEY);
			waitFor(() -> sp.getBoolean("is_device_active", false) && sp.contains("limit_register"));
			assertEquals(ch, pref("channelId"));
			assertEquals(0, sp.getInt("limit_register", -1));
			assertEquals("{\"n1\":\"pw\"}", pref("account_password"));
			assertEquals("{}", pref("pay_order"));
			YDAccount.init(g, APP_ID, APP_KEY);
			settle();
			assertEquals(inits + 1, inits());
		} finally {
			admin("POST", "/test/config?channelId=&oneRegisterSwitch=1");
		}
	}

	@Test
	public void payThroughWebPay() throws Exception {
		Activity g = initGame();
		String order = unique("o");
		pay(g, order, "Gems", "u", "p", 600);
		YdCheckoutActivity c = checkout(g);
		View cv = c.getWindow().getDecorView();
		assertEquals("Gems 6.00元", text(cv, "yd_pay_order_name") + " " + text(cv, "yd_pay_order_price"));
		ListView list = c.findViewById(id("yd_pay_list"));
		assertEquals("10", ticks(list));
		// Clicking position 1 must move the tick from the first way to the second, so ticks goes
		// from 10 to 01 and only one box stays ticked.
		list.performItemClick(null, 1, 1);
		assertEquals("01", ticks(list));
		c.findViewById(id("yd_pay_button")).performClick();
		waitFor(() -> shadowOf(c).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult web = shadowOf(c).getNextStartedActivityForResult();
		// The checkout starts the web pay activity for a result and passes the wap URL for this
		// order in the url extra.
		assertEquals(YdPayHttpUsage.PAY_SERVER + "/pay/wap?order=" + order, web.intent.getStringExtra("url"));
		YdWebPayActivity w = open(YdWebPayActivity.class, web.intent);
		// tap the page's link
		String link = admin("GET", "/pay/wap?order=" + order).replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
		WebView v = w.findViewById(id("yd_web_pay_webview"));
		// The WebViewClient is called directly as a tap would call it, after the HTML-escaped
		// &amp; is turned back into &.
		shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, link.replace("&amp;", "&"));
		assertTrue(w.isFinishing());
		// Robolectric does not deliver activity results by itself, so the web activity's result
		// code and intent are handed back to the checkout here.
		shadowOf(c).receiveResult(web.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		idle(0);
		// 6001 arrives right after the web page returns and again after 10 and 30 more seconds;
		// once the server marks the order paid, 9000 follows after 120 seconds and the pending
		// orders become {}.
		assertEquals(List.of(6001), codes);
		after(10, 6001);
		after(30, 6001);
		admin("POST", "/test/paid?order=" + order);
		after(120, 9000);
		assertEquals("{}", pref("pay_order"));
	}

	@Test
	public void createRole() throws Exception {
		initGame();
		String user = unique("role");
		YdPay.getInstance().createRole("uid7", user);
		waitFor(() -> admin("GET", "/test/events").contains("\"uid\":\"uid7\",\"userId\":\"" + user + "\""));
	}

	@Test
	public void payRules() throws Exception {
		Activity g = game();
		YDAccount.init(g, "", APP_KEY);
		YDAccount.init(g, APP_ID, "");
		// Inits with an empty id or key, and initChannel with a null activity, must leave both
		// APPID and channelId empty.
		YdPay.getInstance().initChannel(null, APP_ID, APP_KEY);
		settle();
		assertEquals("", YdPay.APPID + pref("channelId"));
		// This pay before a successful init adds no code, as do the invalid pays below; codes
		// holds only the back-press 6001 at the end.
		pay(g, "o", "G", "u", "p", 600);
		YDAccount.init(g, APP_ID, APP_KEY);
		waitFor(() -> YdPay.isInitSucc);
		assertEquals("yd", pref("channelId"));
		YdPay.isInitSucc = false;
		offline(() -> YDAccount.init(g, APP_ID, APP_KEY)); // no channel answer: the SDK starts anyway
		assertTrue(YdPay.isInitSucc);
		pay(g, "", "G", "u", "p", 600);
		pay(g, "o", "", "u", "p", 600);
		pay(g, "o", "G", "", "p", 600);
		pay(g, "o", "G", "u", "", 600);
		pay(g, "o", "G", "u", "p", 0);
		pay(g, "o", "G", "u", "p", -5);
		pay(g, unique("o"), "G", "u", "p", 600);
		pay(g, unique("o"), "G", "u", "p", 600); // within 200 ms
		// pay_pcode W makes the checkout tick the second way without a click, so ticks reads 01.
		PreferenceUtils.setPrefString("pay_pcode", "W");
		YdCheckoutActivity c = checkout(g);
		// checkout() took the only intent: the second valid pay, made within 200 ms of the first,
		// started nothing more.
		assertNull(shadowOf(g).getNextStartedActivity());
		assertEquals("01", ticks(c.findViewById(id("yd_pay_list"))));
		c.findViewById(id("yd_pay_agreement_info")).performClick();
		Intent a = shadowOf(c).getNextStartedActivity();
		assertEquals(YdWebPayActivity.class.getName() + "agreement", a.getComponent().getClassName() + a.getStringExtra("action"));
		// A cancelled agreement page must leave the checkout open; only the back press ends it,
		// with code 6001.
		shadowOf(c).receiveResult(a, Activity.RESULT_CANCELED, null);
		assertFalse(c.isFinishing());
		c.onBackPressed();
		idle(0);
		assertEquals(List.of(6001), codes);
	}

	@Test
	public void realNameFirst() throws Exception {
		String name = unique("r");
		admin("POST", "/test/register?userName=" + name + "&password=secret77");
		admin("POST", "/test/config?realNameForPay=1");
		try {
			Activity g = initGame();
			Recorder r = new Recorder();
			LoginSDKActivity s = openLogin(g, r).get();
			s.findViewById(id("yd_login_common_tip")).performClick();
			((EditText) s.findViewById(id("yd_commonlogin_username"))).setText(name);
			((EditText) s.findViewById(id("yd_commonlogin_password"))).setText("secret77");
			s.findViewById(id("yd_login_common_btn")).performClick();
			waitFor(() -> r.model != null);
			pay(g, unique("o"), "G", "u", "p", 600);
			YdCheckoutActivity c = checkout(g);
			// With realNameForPay on and an unverified account, the checkout shows an InfoDialog
			// instead of the way list, which is why checkout() waits for either.
			View d = info().getWindow().getDecorView();
			assertTrue(text(d, "yd_info_dialog_message").startsWith("根据国家规定，未实名认证"));
			d.findViewById(id("yd_info_dialog_tip")).performClick();
			Dialog t = ShadowDialog.getLatestDialog();
			assertEquals(c.getString(ResUtils.getString("yd_realname_notice")), text(t.getWindow().getDecorView(), "yd_tip_dialog_message"));
			t.findViewById(id("yd_tip_dialog_close")).performClick();
			// Yes closes the checkout and starts the login activity, which must show the real-name
			// form holding yd_realname_edit.
			d.findViewById(id("yd_info_dialog_yes")).performClick();
			idle(0);
			assertTrue(c.isFinishing());
			Activity rn = open(LoginSDKActivity.class, shadowOf(g).getNextStartedActivity());
			idle(0);
			assertNotNull(rn.findViewById(id("yd_realname_edit")));
			LoginSDKActivity.logout(g);
			idle(0);
		} finally {
			admin("POST", "/test/config?realNameForPay=0");
		}
	}

	/** A game activity; YdPay's statics outlive tests. */
	private static Activity game() throws Exception {
		// Without this reset, a previous test's init would leave APPID and isInitSucc set, and
		// lastClickTime is zeroed through reflection so an earlier pay's time cannot count against
		// this test's first pay.
		YdPay.APPID = YdPay.DEVELOPER_KEY = "";
		YdPay.isInitSucc = false;
		Field f = YdPay.class.getDeclaredField("lastClickTime");
		f.setAccessible(true);
		f.setLong(YdPay.getInstance(), 0);
		return open(Activity.class, null);
	}

	private static Activity initGame() throws Exception {
		Activity g = game();
		YDAccount.init(g, APP_ID, APP_KEY);
		waitFor(() -> YdPay.isInitSucc);
		return g;
	}

	private static YdCheckoutActivity checkout(Activity g) {
		YdCheckoutActivity c = open(YdCheckoutActivity.class, shadowOf(g).getNextStartedActivity());
		// Returns as soon as the checkout shows either its pay list or an InfoDialog.
		waitFor(() -> c.findViewById(id("yd_pay_list")) != null || info() != null);
		return c;
	}

	/** (a progress dialog may show after it) */
	private static Dialog info() {
		// All shown dialogs are scanned rather than the latest one, since a progress dialog can be
		// shown after the InfoDialog.
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof InfoDialog) return d;
		return null;
	}

	/** Names, icons of the two ways; "10": the first ticked. */
	private static String ticks(ListView list) {
		String t = "";
		// Checks the name and icon of the first two rows and adds one digit per row from its
		// checkbox, so a ticked second row gives 01.
		for (int i = 0; i < 2; i++) {
			View v = list.getAdapter().getView(i, null, list);
			assertEquals(i == 0 ? "支付宝" : "微信支付", text(v, "yd_pay_channel_item_name"));
			int icon = ResUtils.getDrawable(i == 0 ? "ydpay_alipay" : "ydpay_wechatpay");
			assertEquals(icon, shadowOf(v.findViewById(id("yd_pay_channel_item_icon")).getBackground()).getCreatedFromResId());
			t += ((CheckBox) v.findViewById(id("yd_pay_right_checkbox"))).isChecked() ? 1 : 0;
		}
		return t;
	}

	/** Nothing before the delay, then the code. */
	private void after(int seconds, int code) {
		int n = codes.size();
		idle(seconds - 1);
		settle();
		assertEquals(n, codes.size());
		idle(1);
		waitFor(() -> codes.size() > n);
		assertEquals(List.of(code), codes.subList(n, codes.size()));
	}

	private void pay(Activity g, String o, String n, String u, String p, int price) {
		// Every pay passes the same para text and a null argument; the callback keeps only the
		// code.
		YdPay.getInstance().pay(g, o, n, u, p, price, "para", null, (code, msg) -> codes.add(code));
	}

	private static void idle(int seconds) {
		// Advances the main looper's clock by the given time and runs every task that falls due;
		// idle(0) runs only tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static <T extends Activity> T open(Class<T> k, Intent i) {
		return Robolectric.buildActivity(k, i).setup().get();
	}

	private static int id(String name) {
		return ResUtils.getId(name);
	}

	private static String text(View root, String id) {
		return ((TextView) root.findViewById(id(id))).getText().toString();
	}

	private static String pref(String key) {
		return PreferenceUtils.getPrefString(key, "");
	}

	private static int inits() {
		// Splitting on the marker gives one piece more than the number of matches; the tests
		// compare only differences, where the extra one cancels out.
		return admin("GET", "/test/events").split("\"event\":\"init\"").length;
	}
}
