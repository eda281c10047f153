/*
 * Shared setup for the console tests: a fresh external storage directory, fake media files known
 * to Robolectric's media player and extractor shadows, and starting the playback screen until it
 * plays. The screen, engine and history classes keep static state between tests, so resetState
 * puts every such field back before each test. tearDown finishes any running screen and deletes
 * the storage tree. Tests call launched to get the intent an App launcher would send, then play to
 * start the screen with it. idle moves the looper's clock, while waitFor spends real time on work
 * running on other threads.
 */
package com.norbelia.android.player.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.index.HistoryBase;
import com.norbelia.android.player.index.IndexStatus;
import com.norbelia.android.player.ui.VideoView;
import com.norbelia.media.NativeLibs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Storage, media and the playback screen's static state for the console tests. */
public abstract class ConsoleTestSupport {
	/**
	 * The length of every fake program, in milliseconds.
	 */
	static final long DURATION = 60000;
	/**
	 * Also registered as the external storage root, so the screen's files and history land here.
	 */
	final File dir = new File("/storage/console-test");
	ActivityController<ConsoleActivity> controller;
	ConsoleActivity activity;

	@Before
	public void resetState() {
		dir.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConsoleActivity.playingMediaModel = null;
		ConsoleActivity.intentMediaModel = null;
		// Static fields keep their values from one test to the next, so each one the screen reads
		// is set back.
		ConsoleActivity.setStatus(ActivityStatus.uninitialized);
		ConsoleActivity.screenMode = 111;
		ConsoleActivity.subtitleIndex = -1;
		ConsoleActivity.subtitleShown = true;
		ConsoleActivity.screenOff = false;
		ConsoleActivity.seekableSuspended = false;
		ConsoleActivity.fromOuterApp = false;
		ConsoleActivity.lockMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		ApiUrls.exceptionOccurred = false;
		ApiUrls.restartCount = 0;
		ApiUrls.resumePlaying = false;
		ApiUrls.newIntentArrival = false;
		ApiUrls.isFromNet = false;
		ApiUrls.playerEngine = 1;
		ApiUrls.networkAvailable = true;
		VideoView.mTPlayer = null;
		VideoView.mAudioThread = null;
		IndexStatus.longClickAction = 0;
		IndexStatus.globalPlayMode = 0;
		ReflectionHelpers.setStaticField(NativeLibs.class, "loaded", false); // no jni engine here
		for (HistoryBase history : new HistoryBase[] { HistoryBase.getLocalHistory(), HistoryBase.getNetworkHistory() }) {
			// Records are cleared in memory, and the history file and its backup are deleted, so
			// no saved position leaks into the next test.
			history.getRecords().clear();
			history.getFile().delete();
			history.getBackupFile().delete();
		}
	}

	@After
	public void tearDown() {
		// controller is null when the test built no screen.
		if (controller != null && !activity.isFinishing()) {
			activity.finish();
		}
		deleteAll(dir);
	}

	private static void deleteAll(File file) {
		// listFiles gives null for a plain file, which is then deleted directly. Children go
		// first, so each directory is empty when it is deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}

	/** A file whose first bytes are an mp4 header, known to engine 1 (MediaPlayer) and 2 (extractor); a video has sound too. */
	File media(String name, boolean video) throws Exception {
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 0, 0 });
		}
		DataSource source = DataSource.toDataSource(file.getAbsolutePath());
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) DURATION, 0));
		MediaFormat format = video ? MediaFormat.createVideoFormat("video/avc", 320, 240)
				: MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
		// KEY_DURATION is in microseconds: 60000 ms * 1000 is 60 s.
		format.setLong(MediaFormat.KEY_DURATION, DURATION * 1000);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
		// The first track is the video, or for an audio file its only sound track, with 16 bytes
		// of sample data.
		ShadowMediaExtractor.addTrack(source, format, new byte[16]);
		if (video) {
			// Video files also get a stereo sound track.
			ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[16]);
		}
		return file;
	}

	/** The request App's launcher method sends, taken from a plain activity. */
	static Intent launched(java.util.function.Consumer<Activity> launcher) {
		// The launcher starts nothing itself. Its intent is only recorded on the plain activity
		// and returned.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		launcher.accept(from);
		return shadowOf(from).getNextStartedActivity();
	}

	/** Starts the screen, gives the video view its surface and waits until the program plays. */
	ConsoleActivity play(Intent intent) throws Exception {
		// setup takes the screen through create, start and resume.
		controller = Robolectric.buildActivity(ConsoleActivity.class, intent).setup();
		activity = controller.get();
		createSurface();
		idle(200);
		// durationMs > 0 shows that the engine has reported the program's length.
		waitFor(() -> activity.videoView != null && activity.videoView.isPlaying() && activity.durationMs > 0);
		return activity;
	}

	void createSurface() {
		createSurface(activity.videoView);
	}

	/** The host's part of the playback screen's video view: its surface is created. */
	public static void createSurface(View videoView) {
		// This works only for a view whose shadow is a ShadowSurfaceView.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(videoView))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			// Calls each registered callback, as the system does when the surface appears.
			callback.surfaceCreated(holder);
		}
	}

	static void idle(long ms) {
		// Runs every task due within ms of looper time, moving the looper's clock forward; no real
		// time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Allows ten seconds of real time, polling every 10 ms and running the looper's due tasks
		// between checks.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
