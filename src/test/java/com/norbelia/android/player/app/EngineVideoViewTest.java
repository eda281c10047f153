/*
 * Drives VideoView through ConsoleActivity under Robolectric and records what comes back. A
 * Handler on the main looper stores every message the view sends as "what" or "what=obj" in seen.
 * An AudioTrack listener collects the non-zero PCM bytes written into heard. Each test registers
 * fake media, calls open to fire surfaceCreated, then alternates real sleeps with main-looper
 * idling, because the engine works on its own threads while its reports land on the looper. setUp
 * resets the static player state in ApiUrls, ConsoleActivity and VideoView so no test sees
 * another's permits, timeout flags or engine instances.
 */
package com.norbelia.android.player.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.ui.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The video view's two engines as ConsoleActivity drives them: open on surface creation, prepared
 * (message 1033 through notifyPrepared), position, pause, seek, completion (1003), the native
 * engine's PCM reaching the AudioTrack, and the open watchdog.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineVideoViewTest {
	private ConsoleActivity activity;
	/**
	 * Recorded messages: a prepared report with duration 2000 appears as "1033=2000", a message
	 * without obj as plain "1003".
	 */
	private final List<String> seen = new ArrayList<String>();
	/**
	 * Guarded by its own monitor, because the listener runs on the audio thread while waitHeard
	 * reads from the test thread.
	 */
	private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
	/**
	 * Sample rate of the most recent write, compared after waitHeard has returned.
	 */
	private int heardRate;
	private final ShadowAudioTrack.OnAudioDataWrittenListener ear = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		public void onAudioDataWritten(AudioTrack track, byte[] data, android.media.AudioFormat format) {
			synchronized (heard) {
				heardRate = format.getSampleRate();
				for (byte b : data) {
					if (b != 0) { // silence is left out, the test data has no zero byte
						heard.write(b);
					}
				}
			}
		}
	};
	private SurfaceHolder holder;

	@Before
	public void setUp() {
		// A one-permit semaphore; the tests expect 0 permits while a player is open and 1 once it
		// has ended.
		ApiUrls.playerSemaphore = new Semaphore(1);
		ApiUrls.openTimedOut = false;
		ApiUrls.exceptionOccurred = false;
		ApiUrls.restartCount = 0;
		ConsoleActivity.playingMediaModel = null;
		VideoView.mTPlayer = null;
		VideoView.mAudioThread = null;
		// get() without create() only constructs the activity, so no lifecycle code opens
		// anything; the tests install the view and handler themselves.
		activity = Robolectric.buildActivity(ConsoleActivity.class).get();
		Handler recorder = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				seen.add(m.what + (m.obj != null ? "=" + m.obj : ""));
			}
		};
		// Both handler slots point at the recorder, so messages sent through the activity or
		// through ApiUrls both end up in seen.
		activity.messageHandler = recorder;
		ApiUrls.consoleHandler = recorder;
		// The listener is static in the shadow and is removed in tearDown, otherwise it would keep
		// writing into an earlier test's buffer.
		ShadowAudioTrack.addAudioDataListener(ear);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(ear);
		if (activity.videoView != null) {
			// Stops an engine that a failing test left running, so its threads do not outlive the
			// test.
			activity.videoView.stopPlayback();
		}
	}

	private VideoView open(String path, int engine) {
		// The engine choice is global and is set before the view is built and opened.
		ApiUrls.playerEngine = engine;
		VideoView view = new VideoView(activity, null);
		activity.videoView = view;
		view.setVideoPath(path);
		ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
		holder = fake;
		// Iterates over a copy, so a callback that adds or removes callbacks while handling
		// surfaceCreated does not break the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(fake.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		return view;
	}

	private void destroySurface(VideoView view) {
		ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(fake.getCallbacks())) {
			callback.surfaceDestroyed(holder);
		}
	}

	/** The native engine opens on its own thread and reports on the main looper. */
	private void waitPrepared(VideoView view) throws InterruptedException {
		// At most 300 rounds of 10 ms, about 3 s; idling runs the prepared report that the engine
		// posted to the main looper.
		for (int i = 0; i < 300 && !view.isPrepared(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(view.isPrepared());
	}

	private byte[] waitHeard(int count) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			synchronized (heard) {
				if (heard.size() >= count) {
					// Returns only the first count bytes; more may already have arrived.
					return Arrays.copyOf(heard.toByteArray(), count);
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the AudioTrack got " + heard.size() + " of " + count + " bytes");
	}

	private static void later(long ms) {
		// Advances the main looper's fake clock and runs whatever falls due, so positions follow
		// simulated time rather than wall time.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void rawTrack(String path, int rate, int channels, byte[] pcm, MediaFormat video) {
		DataSource source = DataSource.toDataSource(path);
		// Duration in microseconds for 16-bit samples: 32000 bytes at 8000 Hz mono is 32000 /
		// (8000 * 1 * 2) = 2 s = 2000000 us. The long factor keeps the product from overflowing
		// int.
		long us = 1000000L * pcm.length / (rate * channels * 2);
		if (video != null) {
			video.setLong(MediaFormat.KEY_DURATION, us);
			// A video track with no samples, present only for its size, frame rate and duration.
			ShadowMediaExtractor.addTrack(source, video, new byte[0]);
		}
		MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
		audio.setLong(MediaFormat.KEY_DURATION, us);
		ShadowMediaExtractor.addTrack(source, audio, pcm);
	}

	@Test
	public void nativeEnginePlaysLocalFileAndFeedsTheAudioTrack() throws Exception {
		String path = "/storage/engine/clip.avi";
		byte[] pcm = new byte[8000 * 2 * 2]; // 2 s of 8 kHz mono
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (byte) (1 + i % 100);
		}
		MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
		video.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
		rawTrack(path, 8000, 1, pcm, video);

		VideoView view = open(path, 2);
		waitPrepared(view);
		// 2000 is the 2 s duration in milliseconds.
		assertTrue(seen.toString(), seen.contains("1033=2000"));
		assertTrue(view.isPlaying() && view.canSeek() && !view.isPureAudio());
		assertEquals(320, view.getVideoSourceWidth());
		assertEquals(25f, view.getStreamFPS(), 0);
		assertTrue(VideoView.mAudioThread.isAlive());

		later(500);
		assertEquals(500, view.getCurrentPosition());
		// 0.5 s of the file's PCM reaches the AudioTrack, in order
		assertArrayEquals(Arrays.copyOf(pcm, 8000), waitHeard(8000));

		view.pause();
		later(300);
		assertFalse(view.isPlaying());
		// 300 ms pass while paused, yet the position stays at 500.
		assertEquals(500, view.getCurrentPosition());
		view.seekTo(1800);
		assertEquals(1800, view.getCurrentPosition());
		view.start();
		later(250);
		// 1800 + 250 ms passes the 2000 ms end, so the completion message 1003 arrives.
		assertTrue(seen.toString(), seen.contains("1003"));

		// the surface going away stops the engine and its audio thread and gives the semaphore back
		destroySurface(view);
		assertNull(VideoView.mTPlayer);
		assertNull(VideoView.mAudioThread);
		assertEquals(1, ApiUrls.playerSemaphore.availablePermits());
	}

	@Test
	public void stereoAbove48kHzIsHalvedFrameByFrame() throws Exception {
		String path = "/storage/engine/tone.wav";
		byte[] pcm = new byte[96000 * 4]; // 1 s of 96 kHz stereo: left 0x0301, right 0x0402
		for (int i = 0; i < pcm.length; i += 4) {
			pcm[i] = 1;
			pcm[i + 1] = 3;
			pcm[i + 2] = 2;
			pcm[i + 3] = 4;
		}
		rawTrack(path, 96000, 2, pcm, null);

		VideoView view = open(path, 2);
		waitPrepared(view);
		assertTrue(view.isPureAudio());
		later(100);
		byte[] out = waitHeard(4 * 4800); // 0.1 s at 48 kHz
		assertEquals(48000, heardRate);
		// Every output frame must equal an input frame byte for byte, so halving drops whole
		// frames instead of mixing samples or swapping channels.
		for (int i = 0; i < out.length; i += 4) {
			assertArrayEquals("frame " + i / 4, new byte[] {1, 3, 2, 4}, Arrays.copyOfRange(out, i, i + 4));
		}
	}

	@Test
	public void openThatNeverPreparesTimesOut() throws Exception {
		String path = "/storage/engine/stuck.mp4";
		// A 5000 ms duration with a preparation delay of -1, which the shadow takes as a prepare
		// that never completes.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, -1));
		// an open left before it prepared: its watchdog ends without a word
		open(path, 1).stopPlayback();
		VideoView view = open(path, 1);
		// The second open holds the only permit while it waits.
		assertEquals(0, ApiUrls.playerSemaphore.availablePermits());
		// after 10 s the watchdog reports; the activity's error handling runs on the main looper
		for (int i = 0; i < 120 && !ApiUrls.exceptionOccurred; i++) {
			Thread.sleep(100);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(ApiUrls.openTimedOut && ApiUrls.exceptionOccurred);
		assertEquals(1, ApiUrls.playerSemaphore.availablePermits());
		assertEquals("openVideo() / No reponse in 10s", ShadowToast.getTextOfLatestToast());
		assertFalse(view.isInitializing());
		// nothing to restart, so the screen finishes
		later(5000);
		assertTrue(seen.toString(), seen.contains("1061"));
	}
}
