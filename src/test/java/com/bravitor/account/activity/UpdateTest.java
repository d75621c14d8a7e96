/*
 * Covers the version check made by YDAccount.init, together with installGameDialog and setUdid.
 * Each test sets the newest version, switch and description on the test server; start() then
 * builds a new game activity and runs init. shown() finds the DownloadDialog as the latest
 * Robolectric dialog that differs from the one present before init. Tests press the dialog's
 * buttons, record its progress line, read the APK in the game's external download folder and check
 * the installer intent left on the game. The @After method puts the version, switch and
 * description back to 0, 0 and empty.
 */
package com.bravitor.account.activity;

import static com.bravitor.account.StandInClient.APP_ID;
import static com.bravitor.account.StandInClient.APP_KEY;
import static com.bravitor.account.StandInClient.admin;
import static com.bravitor.account.StandInClient.settle;
import static com.bravitor.account.StandInClient.unique;
import static com.bravitor.account.StandInClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.bravitor.account.YDAccount;
import com.bravitor.account.ui.BoxDialog;
import com.bravitor.account.ui.DownloadDialog;
import com.bravitor.account.util.PackageUtils;
import com.bravitor.account.util.PreferenceUtils;
import com.bravitor.account.util.ResUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/** The update check at YDAccount.init, the APK download and the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The activity from the latest start; assertInstallerFor reads the next intent it started.
	 */
	private Activity game;

	@After
	public void restore() {
		admin("POST", "/test/config?newestVersion=0&updateSwitch=0&versionDesc=");
	}

	/** The stand-in offers the app's versionCode plus `ahead`. */
	private static int offer(int ahead, int updateSwitch, String desc) {
		// For example, an app with versionCode 5 and ahead 1 is offered 6, while ahead 0 offers
		// the installed version itself.
		int newest = PackageUtils.getVersionCode(RuntimeEnvironment.getApplication()) + ahead;
		admin("POST", "/test/config?newestVersion=" + newest + "&updateSwitch=" + updateSwitch + "&versionDesc=" + desc);
		return newest;
	}

	/** A game start: a new game activity calls YDAccount.init. Returns the dialog shown before. */
	private Dialog start() {
		// The dialog captured before init lets shown() tell a newly shown dialog from one left
		// over by earlier steps.
		Dialog before = ShadowDialog.getLatestDialog();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		YDAccount.init(game, APP_ID, APP_KEY);
		return before;
	}

	private static DownloadDialog shown(Dialog before) {
		// A dialog counts as new only when it is a different object from the one before, so a
		// dialog shown again by an earlier step would not match.
		waitFor(() -> ShadowDialog.getLatestDialog() != before);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof DownloadDialog && d.isShowing());
		return (DownloadDialog) d;
	}

	private static TextView view(Dialog d, String id) {
		return (TextView) d.findViewById(ResUtils.getId(id));
	}

	private static String text(Dialog d, String id) {
		return view(d, id).getText().toString();
	}

	/** Every text the dialog's progress line gets from now on. */
	private static List<String> watch(Dialog d) {
		List<String> texts = new ArrayList<>();
		// The listener sees every setText on the progress view, so passing states such as 100% are
		// kept even after later text replaces them.
		view(d, "yd_download_dialog_progress").addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) {
				texts.add(s.toString());
			}
		});
		return texts;
	}

	private void assertInstallerFor(File apk) {
		Intent i = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The installer must be a VIEW intent on the file URI of the APK, with the package-archive
		// MIME type.
		assertEquals("application/vnd.android.package-archive", i.getType());
		assertEquals(Uri.fromFile(apk), i.getData());
	}

	/** A newer version: the dialog shows its text; "yes" downloads with progress, then the installer opens. */
	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		String desc = unique("fixes");
		int newest = offer(1, 0, desc);
		DownloadDialog d = shown(start());
		assertEquals("发现新版本，现在更新?", text(d, "yd_download_dialog_title"));
		assertEquals(desc, text(d, "yd_download_dialog_message"));
		List<String> progress = watch(d);
		view(d, "yd_download_dialog_yes").performClick();
		// The progress line must be visible right after yes, before the download finishes.
		assertEquals(View.VISIBLE, view(d, "yd_download_dialog_progress").getVisibility());
		waitFor(() -> progress.contains("安装新版本"));
		assertTrue(progress.toString(), progress.contains("正在下载:100%，请勿退出"));
		assertEquals("下载完成", text(d, "yd_download_dialog_title"));
		File apk = new File(game.getExternalFilesDir("download"), "app.apk");
		assertInstallerFor(apk);
		// The served APK is a zip whose version.txt holds the offered versionCode and the
		// description, which ties the file to this offer.
		try (ZipFile zip = new ZipFile(apk)) {
			assertEquals("versionCode=" + newest + "\n" + desc,
					new String(zip.getInputStream(zip.getEntry("version.txt")).readAllBytes(), "UTF-8"));
		}
	}

	/** updateSwitch 1: cannot be dismissed and shows at every start; otherwise once a day, and "later" closes it. */
	@Test
	public void mustUpdateShowsAtEveryStartElseOnceADay() {
		// With switch 1 the no button is gone, back does not close the dialog, and a second start
		// shows it again.
		offer(1, 1, "must");
		for (int i = 0; i < 2; i++) {
			DownloadDialog d = shown(start());
			assertEquals(View.GONE, view(d, "yd_download_dialog_no").getVisibility());
			d.onBackPressed();
			assertTrue(d.isShowing());
		}
		offer(1, 0, "later");
		Dialog before = start();
		// With switch 0, this start shows nothing because the starts above already showed the
		// dialog today; moving the stored year back by one makes the next start show it again.
		settle();
		assertSame(before, ShadowDialog.getLatestDialog());
		PreferenceUtils.setPrefInt("year", PreferenceUtils.getPrefInt("year", 0) - 1);
		DownloadDialog d = shown(start());
		view(d, "yd_download_dialog_no").performClick();
		assertFalse(d.isShowing());
	}

	/** A failed download says so and retries on a tap; at the next start the APK already there is installed at once. */
	@Test
	public void failedDownloadRetriesAndApkThereInstallsAtOnce() {
		offer(1, 1, "retry");
		DownloadDialog d = shown(start());
		// With the offer set back to 0 the download fails and the retry text appears; the offer is
		// restored before the tap on the progress line, so the retry succeeds.
		admin("POST", "/test/config?newestVersion=0");
		view(d, "yd_download_dialog_yes").performClick();
		waitFor(() -> "点击重试".equals(text(d, "yd_download_dialog_progress")));
		assertEquals("下载失败，请检查网络", text(d, "yd_download_dialog_title"));
		// A failed download must not start the installer.
		assertNull(shadowOf(game).getNextStartedActivity());
		offer(1, 1, "retry");
		view(d, "yd_download_dialog_progress").performClick();
		waitFor(() -> "安装新版本".equals(text(d, "yd_download_dialog_progress")));
		File apk = new File(game.getExternalFilesDir("download"), "app.apk");
		assertInstallerFor(apk);

		// At this start the APK is already in the folder, so yes starts the installer at once and
		// the progress line gets only the update text, with no download steps.
		DownloadDialog again = shown(start());
		List<String> progress = watch(again);
		view(again, "yd_download_dialog_yes").performClick();
		waitFor(() -> progress.contains("立即更新"));
		assertEquals("[立即更新]", progress.toString());
		assertInstallerFor(apk);
	}

	/** No newer version: no dialog, and APKs left in the download folder are deleted. */
	@Test
	public void noNewerVersionDeletesLeftoverApks() throws Exception {
		offer(0, 0, "same");
		game = Robolectric.buildActivity(Activity.class).setup().get();
		File dir = game.getExternalFilesDir("download");
		File old = new File(dir, "app.apk");
		File other = new File(dir, "notes.txt");
		Files.write(old.toPath(), new byte[] {1});
		Files.write(other.toPath(), new byte[] {1});
		YDAccount.init(game, APP_ID, APP_KEY);
		// Only the leftover APK is removed; the other file stays, and no dialog shows because the
		// offer equals the installed version.
		waitFor(() -> !old.exists());
		assertTrue(other.exists());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** installGameDialog shows its BoxDialog, which either button closes. */
	@Test
	public void installGameDialogClosesOnEitherButton() {
		start();
		for (String button : new String[] {"yd_box_dialog_yes", "yd_box_dialog_no"}) {
			YdPay.getInstance().installGameDialog("desc", 0);
			Dialog box = ShadowDialog.getLatestDialog();
			assertTrue(box instanceof BoxDialog && box.isShowing());
			assertEquals("发现新版本，现在更新？", text(box, "yd_box_dialog_title"));
			assertEquals("desc", text(box, "yd_box_dialog_message"));
			view(box, button).performClick();
			assertFalse(box.isShowing());
		}
	}

	/** setUdid writes a device id file once and keeps it afterwards. */
	@Test
	public void setUdidWritesOnceAndKeepsIt() throws Exception {
		start();
		// The second setUdid must leave the id written by the first call unchanged.
		File f = new File(Environment.getExternalStorageDirectory(), "Android/qsdb/y_yddid");
		assertFalse(f.exists());
		YdPay.getInstance().setUdid();
		String id = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		assertFalse(id.isEmpty());
		YdPay.getInstance().setUdid();
		assertEquals(id, new String(Files.readAllBytes(f.toPath()), "UTF-8"));
	}
}
