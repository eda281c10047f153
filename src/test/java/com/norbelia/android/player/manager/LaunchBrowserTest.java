/*
 * Checks on Robolectric how BrowserLauncher picks a companion browser for a file, when it shows
 * its install prompt, and how it answers update JSON. setUp clears the static instance field, so
 * each test starts with a new launcher. Packages count as installed once fake PackageInfo entries
 * are added to the shadow package manager. Dialogs are looked up only after the main looper is
 * idled, so that posted show calls have run.
 */
package com.norbelia.android.player.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.norbelia.android.player.R;
import com.norbelia.android.player.index.IndexStatus;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Which companion browser gets a file, and when the browser prompt shows. */
@RunWith(RobolectricTestRunner.class)
public class LaunchBrowserTest {
	private Activity activity;

	@Before
	public void setUp() {
		// Clearing the singleton by reflection keeps state held by a launcher from an earlier test
		// out of this one.
		ReflectionHelpers.setStaticField(BrowserLauncher.class, "instance", null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Registers the package with the shadow package manager, filling in applicationInfo as well,
	 * so that lookups by package name find it installed.
	 */
	private static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Gives the latest alert dialog only while it is still showing, after pending main-looper
	 * tasks have run; a dismissed or never-shown dialog gives null, which the tests assert on.
	 */
	private static AlertDialog shownDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void aFileGoesToThePadBrowserFirstThenTheMiniOneElseTheMarketIsOffered() {
		File file = new File("/storage/launch/a.mp4");
		// With neither browser installed, launch shows a dialog whose positive button opens the
		// market page of the mini browser, not the pad one.
		BrowserLauncher.launch(activity, file);
		shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=" + BrowserLauncher.MINI_BROWSER), market.getData());

		// Once the mini browser is installed, launch starts it directly with the file's Uri,
		// without a dialog.
		install(BrowserLauncher.MINI_BROWSER);
		BrowserLauncher.launch(activity, file);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserLauncher.MINI_BROWSER, open.getPackage());
		assertEquals(Uri.fromFile(file), open.getData());

		// With both browsers installed the pad browser wins.
		install(BrowserLauncher.PAD_BROWSER);
		BrowserLauncher.launch(activity, file);
		assertEquals(BrowserLauncher.PAD_BROWSER, shadowOf(activity).getNextStartedActivity().getPackage());
	}

	@Test
	public void theBrowserPromptShowsOnceAfterACheckFindsNoBrowser() {
		BrowserLauncher launcher = BrowserLauncher.getInstance();
		// Before any checkBrowser call, showBrowserPrompt shows nothing.
		launcher.showBrowserPrompt(activity);
		assertNull(shownDialog());

		// A check that finds no browser records its time in IndexStatus and lets the prompt show
		// once; after it is dismissed, a second call shows nothing.
		launcher.checkBrowser(activity);
		assertTrue(IndexStatus.getLastBrowserCheck() > 0);
		launcher.showBrowserPrompt(activity);
		AlertDialog prompt = shownDialog();
		prompt.dismiss();
		launcher.showBrowserPrompt(activity);
		assertNull(shownDialog());

		// After a browser is installed and a new check is run, no new dialog appears, so the
		// latest dialog is still the dismissed prompt.
		install(BrowserLauncher.PAD_BROWSER);
		launcher.checkBrowser(activity);
		launcher.showBrowserPrompt(activity);
		assertEquals(prompt, ShadowDialog.getLatestDialog());
	}

	@Test
	public void anAnswerWithoutANewerVersionIsShownOnlyToAManualCheck() throws Exception {
		BrowserLauncher launcher = BrowserLauncher.getInstance();
		// Two answers from an automatic check (false) show no dialog; the same code 2 answer from
		// a manual check (true) shows the no-new-version text formatted with 1.0.
		launcher.handleUpdateJson(activity, new JSONObject("{\"version\":\"1.0\",\"code\":1,\"url\":\"http://localhost/a.apk\"}"), false);
		launcher.handleUpdateJson(activity, new JSONObject("{\"version\":\"2.0\",\"code\":2,\"url\":\"\"}"), false);
		assertNull(shownDialog());
		launcher.handleUpdateJson(activity, new JSONObject("{\"version\":\"2.0\",\"code\":2,\"url\":\"\"}"), true);
		assertEquals(activity.getString(R.string.tp_dialog_no_new_version, "1.0"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
