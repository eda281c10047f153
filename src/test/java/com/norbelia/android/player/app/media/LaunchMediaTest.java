/*
 * Builds MediaActivity under Robolectric on a fake mounted card at /storage/launchmedia. Most
 * steps send message codes to its handler, then check the dialogs, started activities and
 * services, and broadcasts that follow. The update test runs MakerServer on a free local port as
 * the version endpoint, and its posted.log counts the requests received. The fault-report test
 * catches mail with a GreenMail server from ServicesTestUtil. waitFor alternates 50 ms sleeps with
 * main-looper idling for work that finishes on other threads.
 */
package com.norbelia.android.player.app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.norbelia.android.player.R;
import com.norbelia.android.player.ServicesTestUtil;
import com.norbelia.android.player.app.AppPrefs;
import com.norbelia.android.player.app.DownloadService;
import com.norbelia.android.player.app.main.MainActivity;
import com.norbelia.android.player.app.misc.FaultReportActivity;
import com.norbelia.android.player.app.misc.FeedbackActivity;
import com.norbelia.android.player.app.misc.HelpActivity;
import com.norbelia.android.player.app.misc.ShareActivity;
import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.index.IndexStatus;
import com.norbelia.android.player.manager.BrowserLauncher;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.norbelia.server.MakerServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The library screen's update check, help-us prompt, help menu screens and first launch. */
@ConscryptMode(ConscryptMode.Mode.OFF) // the mail server's TLS (ServicesTestUtil)
@RunWith(RobolectricTestRunner.class)
public class LaunchMediaTest {
	private final File sd = new File("/storage/launchmedia");
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		sd.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		// 2^20 blocks in total, 2^19 of them free and available.
		ShadowStatFs.registerStats(sd, 1 << 20, 1 << 19, 1 << 19);
		// Cleared so each test starts without a BrowserLauncher left over from an earlier one.
		ReflectionHelpers.setStaticField(BrowserLauncher.class, "instance", null);
	}

	@After
	public void tearDown() throws Exception {
		try (Stream<Path> files = Files.walk(sd.toPath())) {
			// Reverse order visits children before their parents, so each directory is already
			// empty when it is deleted.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	private MediaActivity startLibrary() {
		return Robolectric.buildActivity(MediaActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks once before sleeping, then up to 200 rounds of 50 ms (about 10 s) before
		// asserting.
		boolean met = condition.getAsBoolean();
		for (int i = 0; i < 200 && !met; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			met = condition.getAsBoolean();
		}
		assertTrue(met);
	}

	private static boolean dialogShows(int title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Compares against the resolved string, because the shadow holds the title as text.
		return dialog != null && dialog.isShowing()
				&& RuntimeEnvironment.getApplication().getString(title).equals(shadowOf(dialog).getTitle().toString());
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idles after the click so handler work triggered by the button runs before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstLaunchShowsTheIntroductionAndCreatesTheShortcut() {
		MediaActivity activity = startLibrary();
		assertTrue(dialogShows(R.string.tp_dialog_first_launch_title));
		Intent shortcut = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Keeps the last INSTALL_SHORTCUT broadcast seen.
			shortcut = "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()) ? i : shortcut;
		}
		assertEquals(activity.getString(R.string.tp_app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		// rebuilt on rotation: the gone screen's delayed update check (311) goes with it
		assertTrue(activity.handler.hasMessages(311));
		activity.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.handler.hasMessages(311));
	}

	@Test
	public void updateCheckScheduledAndByHand() throws Exception {
		File folder = Files.createTempDirectory("maker").toFile();
		File answer = new File(folder, "version.json");
		int port;
		// The socket only finds a free port and is closed before MakerServer binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String apkUrl = "http://127.0.0.1:" + port + "/player/player-2.0.apk";
		// The answer offers version 2.0, code 2, with a "Faster" description.
		Files.writeString(answer.toPath(), "{\"version\":\"2.0\",\"code\":2,\"url\":\"" + apkUrl + "\",\"desc\":\"Faster\"}");
		// Arguments are the port, the answer file and the log of received requests.
		MakerServer.main(new String[] { String.valueOf(port), answer.getPath(), new File(folder, "posted.log").getPath() });
		ApiUrls.PLAYER_VERSION_URL = "http://127.0.0.1:" + port + "/player/version";

		// scheduled at the first start, sent by message 311 five seconds later
		MediaActivity activity = startLibrary();
		// Five seconds of fake time fire message 311; waitFor then covers the request made off the
		// main thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> dialogShows(R.string.tp_dialog_new_version_title));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Faster"));
		assertTrue(IndexStatus.getLastUpdateCheck() > 0);
		// the scheduler's turn (message 315) finds the scheduled check already sent
		activity.handler.sendEmptyMessage(315);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		// One log line means exactly one version request, although 311 and 315 both ran.
		assertEquals(1, Files.readAllLines(new File(folder, "posted.log").toPath()).size());

		// "upgrade": the download service fetches the apk, then the package installer gets it
		click(AlertDialog.BUTTON_POSITIVE);
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		Intent[] installer = new Intent[1];
		// getNextStartedActivity removes what it returns, so the lambda keeps the intent in the
		// array for the checks below.
		waitFor(() -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals("com.android.packageinstaller", installer[0].getComponent().getPackageName());
		File apk = new File(installer[0].getData().getPath());
		assertEquals("player-2.0.apk", apk.getName());
		assertTrue(apk.isFile());

		// by hand (version dialog, "upgrade") with the server answering this very version
		Files.writeString(answer.toPath(), "{\"version\":\"1.0\",\"code\":1,\"url\":\"\"}");
		// Message 511 with argument 1 opens the version dialog whose positive button checks by
		// hand.
		activity.handler.sendMessage(activity.handler.obtainMessage(511, Integer.valueOf(1)));
		shadowOf(Looper.getMainLooper()).idle();
		click(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> dialogShows(R.string.tp_dialog_this_version)
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
						.equals(activity.getString(R.string.tp_dialog_no_new_version, AppPrefs.getVersion())));
		// a later launch within the check interval sends nothing (message 311 finds nothing scheduled)
		startLibrary();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Thread.sleep(500);
		assertEquals(3, Files.readAllLines(new File(folder, "posted.log").toPath()).size()); // version, apk, version by hand
		// the download folder is the app's fixed /sdcard/TTDownload/installapk (FileHelper): remove what is left empty
		for (File f = apk; f != null && f.delete(); f = f.getParentFile()) {
		}
	}

	private Intent nextStarted(MediaActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void helpUsPromptAndTheHelpMenu() throws Exception {
		MediaActivity activity = startLibrary();
		int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE };
		// Paired with buttons by index: positive starts ShareActivity, neutral FeedbackActivity,
		// and negative nothing.
		Class<?>[] started = { ShareActivity.class, FeedbackActivity.class, null };
		for (int i = 0; i < 3; i++) {
			activity.handler.sendEmptyMessage(316);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(dialogShows(R.string.tp_pref_helpus_title));
			click(buttons[i]);
			Intent next = shadowOf(activity).getNextStartedActivity();
			// Compares class names, or null when nothing was started.
			assertEquals(started[i] == null ? null : started[i].getName(), next == null ? null : next.getComponent().getClassName());
		}
		// Answering the prompt records a help-us time.
		assertTrue(IndexStatus.getLastHelpUs() > 0);

		// Message 512 selects the help menu entry by its argument: 0, 1 and 2 are checked in turn.
		activity.handler.sendMessage(activity.handler.obtainMessage(512, Integer.valueOf(0)));
		assertEquals(HelpActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		activity.handler.sendMessage(activity.handler.obtainMessage(512, Integer.valueOf(1)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialogShows(R.string.tp_menu_android));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(AppPrefs.getAppSummary()));
		activity.handler.sendMessage(activity.handler.obtainMessage(512, Integer.valueOf(2)));
		Intent report = nextStarted(activity);
		assertEquals(FaultReportActivity.class.getName(), report.getComponent().getClassName());

		// the fault report mails the user's text with the support text (SMTP host -> this machine, pom.xml)
		GreenMail smtp = ServicesTestUtil.startMailServer();
		smtp.setUser("player@norbelia.test", "player@norbelia.test", "secret");
		try {
			FaultReportActivity screen = Robolectric.buildActivity(FaultReportActivity.class, report).setup().get();
			((EditText) screen.findViewById(R.id.feedback_text)).setText("Playback stops");
			screen.findViewById(R.id.feedback_send).performClick();
			// Sending runs off the main thread, and the screen finishes once the mail is sent.
			waitFor(screen::isFinishing);
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals(screen.getString(R.string.tp_menu_fault_report), mail.getSubject());
			String body = GreenMailUtil.getBody(mail);
			// Only the first line of the version info is checked in the body.
			assertTrue(body.contains("Playback stops") && body.contains(AppPrefs.getVersionInfo().split("\n")[0]));
		} finally {
			ServicesTestUtil.stopMailServer(smtp);
		}
	}
}
