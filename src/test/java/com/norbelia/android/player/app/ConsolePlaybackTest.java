/*
 * Exercises the playback screen on local files. It covers playing to the end on both engines, the
 * on-screen and key controls, touch gestures, screen modes, subtitles, engine switching, leaving
 * and coming back, error recovery, the top bar's media facts, and a new request arriving mid-play.
 * Time moves only through the looper (idle), so positions are checked against the looper
 * milliseconds that passed, with tolerances for the screen's own steps. Positions saved on exit
 * are read back from the local history, keyed by file path. The helpers feed raw touches, keys,
 * swipes, two-finger moves and clicks to the activity or its controls.
 */
package com.norbelia.android.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norbelia.android.player.R;
import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.common.Constants;
import com.norbelia.android.player.index.HistoryBase;
import com.norbelia.android.player.index.HistoryRecord;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsolePlaybackTest extends ConsoleTestSupport {

	@Test
	public void localVideoPlaysToTheEndWithEachEngine() throws Exception {
		File file = media("movie.mp4", true);
		play(launched(a -> App.openFile(a, file)));
		// openFile with no engine chosen plays on engine 1.
		assertEquals(1, ApiUrls.playerEngine);
		// The end time shows DURATION, 60000 ms, as minutes and seconds.
		assertEquals("01:00", activity.endTimeText.getText().toString());
		idle(5000);
		assertEquals("00:05", activity.startTimeText.getText().toString());
		// 5000 * 10000 / 60000 = 833, which is within the tolerance of 850.
		assertEquals(850, activity.speedBar.getProgress(), 20);
		idle(DURATION);
		assertTrue(activity.isFinishing());
		HistoryRecord record = (HistoryRecord) HistoryBase.getLocalHistory().getRecords().get(file.getPath());
		// Played to the end, the saved position equals the full duration.
		assertEquals(DURATION, record.position);

		// engine 2 (the native engine's stand-in) plays an audio file over the audio background
		File song = media("song.mp3", false);
		// The last two arguments pick engine 2 and mode 0. An audio-only file shows the audio
		// background instead of video.
		play(launched(a -> App.openFileMode(a, song, 2, 0)));
		assertEquals(2, ApiUrls.playerEngine);
		assertEquals(View.VISIBLE, activity.audioBackground.getVisibility());
		idle(DURATION);
		assertTrue(activity.isFinishing());
		assertFalse(activity.videoView.isPlaying());
	}

	private void touch(View view, int action) {
		// Every event uses down time 0 and the same point, so whether it is a tap or a press
		// depends only on the sequence of actions.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, 10, 0));
	}

	@Test
	public void controlsPlaySeekStepAndQuit() throws Exception {
		File file = media("movie.mp4", true);
		play(launched(a -> App.openFile(a, file)));
		View playButton = activity.playButton;
		// The first click pauses and the second resumes.
		playButton.performClick();
		assertFalse(activity.videoView.isPlaying());
		playButton.performClick();
		assertTrue(activity.videoView.isPlaying());

		// seek bar: a drag to the middle seeks to 30 s
		SeekBar.OnSeekBarChangeListener bar = shadowOf(activity.speedBar).getOnSeekBarChangeListener();
		bar.onStartTrackingTouch(activity.speedBar);
		// Progress 5000 out of 10000 is half of 60 s.
		activity.speedBar.setProgress(5000);
		bar.onStopTrackingTouch(activity.speedBar);
		idle(10);
		assertEquals(30000, activity.videoView.getCurrentPosition(), 100);

		// forward: a tap steps 10 s; rewind: a long press steps back until released
		View forward = activity.controlPopup.getContentView().findViewById(R.id.forward);
		touch(forward, MotionEvent.ACTION_DOWN);
		// A down followed by an up is a tap, which makes one 10 s step.
		touch(forward, MotionEvent.ACTION_UP);
		idle(10);
		assertEquals(40000, activity.videoView.getCurrentPosition(), 100);
		View rewind = activity.controlPopup.getContentView().findViewById(R.id.rewind);
		touch(rewind, MotionEvent.ACTION_DOWN);
		// While held, the long press repeats steps back. Released after 350 ms, the position lands
		// about 20 s earlier, with a wide tolerance for the repeat timing.
		rewind.performLongClick();
		idle(350);
		touch(rewind, MotionEvent.ACTION_UP);
		idle(1000);
		assertEquals(20000, activity.videoView.getCurrentPosition(), 1100);

		// MENU hides and shows the controls, the volume keys step the music volume
		assertTrue(activity.controlPopup.isShowing());
		// MENU acts on key up.
		key(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_UP);
		assertFalse(activity.controlPopup.isShowing());
		key(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_UP);
		assertTrue(activity.controlPopup.isShowing());
		int volume = activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		key(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_DOWN);
		// One press lowers the music stream by a single step.
		assertEquals(volume - 1, activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		// BACK closes the controls first, then quits with the position saved
		key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
		// The first BACK only hides the controls.
		assertFalse(activity.isFinishing());
		long position = activity.videoView.getCurrentPosition();
		idle(1000);
		key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
		idle(10);
		assertTrue(activity.isFinishing());
		HistoryRecord record = (HistoryRecord) HistoryBase.getLocalHistory().getRecords().get(file.getPath());
		// The saved position is where the second BACK was pressed, one second of play later.
		assertEquals(position + 1000, record.position, 1000);

		// a drag to the end finishes the program, saved as played to the end
		play(launched(a -> App.openFile(a, file)));
		bar = shadowOf(activity.speedBar).getOnSeekBarChangeListener();
		bar.onStartTrackingTouch(activity.speedBar);
		// Progress 10000 is the end of the program.
		activity.speedBar.setProgress(10000);
		bar.onStopTrackingTouch(activity.speedBar);
		idle(10);
		assertTrue(activity.isFinishing());
		record = (HistoryRecord) HistoryBase.getLocalHistory().getRecords().get(file.getPath());
		assertEquals(DURATION, record.position);
	}

	private void key(int code, int action) {
		// KeyEvent's constructor takes the action first, then the key code.
		activity.dispatchKeyEvent(new KeyEvent(action, code));
	}

	/** A swipe in four moves. */
	private void swipe(float x1, float y1, float x2, float y2) {
		// All moves share one down time. Each move is 10 ms later and a quarter further along; for
		// example, the second move is at the midpoint.
		long down = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 4; i++) {
			activity.onTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
		}
		activity.onTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x2, y2, 0));
		// Lets the screen act on the finished gesture.
		idle(10);
	}

	private MotionEvent fingers(int action, float spacing) {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// The pointers have ids 0 and 1. The second sits spacing pixels to the right of the first,
		// on the same line.
		ids[1].id = 1;
		at[0].x = at[0].y = at[1].y = 100;
		at[1].x = 100 + spacing;
		// Two pointers, with no meta state or buttons, precision 1 on both axes, device 0, no edge
		// flags, source 0 and flags 0.
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void click(int id) {
		View view = activity.controlPopup.getContentView().findViewById(id);
		// Some buttons sit in the bar beside the home button rather than in the control popup.
		if (view == null) {
			view = ((View) activity.viHomeButton.getParent()).findViewById(id);
		}
		view.performClick();
	}

	@Test
	public void gesturesScreenModesLockEngineAndSubtitles() throws Exception {
		File file = media("movie.mp4", true);
		// Two subtitle files share the video's base name. other.srt does not share it and is not
		// picked up.
		new File(dir, "movie.srt").createNewFile();
		new File(dir, "movie.ass").createNewFile();
		new File(dir, "other.srt").createNewFile();
		play(launched(a -> App.openFile(a, file)));
		idle(1000); // the saved volume ramps in first
		int w = ConsoleActivity.screenWidth;
		int h = ConsoleActivity.screenHeight;

		// a swipe over half the width seeks half the program; vertical swipes set volume and brightness
		swipe(w / 4f, h / 2f, w * 3 / 4f, h / 2f);
		// Half the width is half of 60 s, plus the second already played: about 31000 ms.
		assertEquals(31000, activity.videoView.getCurrentPosition(), 200);
		swipe(w * 3 / 4f, h * 3 / 4f, w * 3 / 4f, h / 4f);
		// An upward swipe on the right side raises the volume to its maximum.
		assertEquals(activity.maxVolume, activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		swipe(w / 4f, h / 4f, w / 4f, h * 3 / 4f);
		// A downward swipe on the left side lowers the window brightness.
		assertEquals(0.19f, activity.getWindow().getAttributes().screenBrightness, 0.011f);

		// spreading two fingers and lifting the second one fills the screen
		activity.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100, 0));
		activity.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 50));
		// The spacing grows from 50 to 200 before the second pointer, index 1 shifted into the
		// action, lifts.
		activity.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
		// The pinch moves the mode away from 111, the value resetState sets.
		assertEquals(109, ConsoleActivity.screenMode);
		click(R.id.screen);
		assertEquals(110, ConsoleActivity.screenMode);

		click(R.id.screen_lock);
		// The first press locks to portrait here; the second hands orientation back to the sensor.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		click(R.id.screen_lock);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

		// the two subtitle files of the video, then none, then the first again
		assertEquals(2, activity.subtitleFiles.length);
		assertEquals(0, ConsoleActivity.subtitleIndex);
		// Each press moves to the next subtitle file, goes past the last one to -1 (none), then
		// returns to 0.
		for (int expected : new int[] { 1, -1, 0 }) {
			click(R.id.subtitle);
			assertEquals(expected, ConsoleActivity.subtitleIndex);
		}

		// the engine switch restarts the program on engine 2 where it was
		long position = activity.videoView.getCurrentPosition();
		idle(1000);
		click(R.id.eninge_switch);
		assertEquals(2, ApiUrls.playerEngine);
		// The restarted engine needs a surface again before it can play.
		createSurface();
		idle(200);
		waitFor(() -> activity.videoView.isPlaying());
		// One second has played since position was read.
		assertEquals(position + 1000, activity.videoView.getCurrentPosition(), 1000);
	}

	@Test
	public void leavingAndComingBackResumesWhereItWas() throws Exception {
		File file = media("movie.mp4", true);
		play(launched(a -> App.openFile(a, file)));
		idle(20000);
		// Leaving the screen saves the position and posts a notification that reopens the screen.
		controller.pause().stop();
		HistoryRecord record = (HistoryRecord) HistoryBase.getLocalHistory().getRecords().get(file.getPath());
		assertEquals(20000, record.position, 1100);
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent reopen = shadowOf(shadowOf(manager).getNotification(Constants.notificationId).contentIntent).getSavedIntent();
		assertEquals(ConsoleActivity.class.getName(), reopen.getComponent().getClassName());
		assertEquals(Uri.fromFile(file), reopen.getData());

		controller.restart().start().resume();
		// Coming back removes the notification.
		assertEquals(0, shadowOf(manager).size());
		idle(600);
		createSurface();
		idle(200);
		waitFor(() -> activity.videoView.isPlaying());
		assertEquals(record.position, activity.videoView.getCurrentPosition(), 500);
		activity.finish();

		// the first long-click entry starts from the head (longClickAction 0), a tap resumes
		play(launched(a -> App.openFileMode(a, file, 0, 1)));
		// With longClickAction 0, this entry starts from the head even though a position is saved.
		assertEquals(0, activity.videoView.getCurrentPosition(), 500);
		activity.finish();
		play(launched(a -> App.openFile(a, file)));
		// A plain open resumes from the saved position.
		assertEquals(record.position, activity.videoView.getCurrentPosition(), 500);
	}

	@Test
	public void engineErrorsRestartThenGiveUpAndNativeErrorsShowADialog() throws Exception {
		File file = media("movie.mp4", true);
		play(launched(a -> App.openFile(a, file)));
		// an error after 10 s of play restarts 2 s past the last second, three times (startTime is
		// wall-clock time, which the looper does not move)
		for (int restart = 1; restart <= 3; restart++) {
			idle(11000);
			activity.startTime -= 11000;
			// The restart point is measured from the last whole-second position.
			long position = activity.videoView.getLastSecondPosition();
			// The player argument is null because the view's own error handler is called directly.
			activity.videoView.onError((MediaPlayer) null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
			idle(600);
			createSurface();
			idle(200);
			waitFor(() -> activity.videoView.isPlaying());
			// For example, an error with the last second at 11000 restarts play at 13000.
			assertEquals(position + 2000, activity.videoView.getCurrentPosition(), 500);
		}
		// the fourth gives up: no jni engine to fall back to here
		idle(11000);
		activity.startTime -= 11000;
		// After three restarts, this fourth error broadcasts the player error instead of
		// restarting.
		activity.videoView.onError((MediaPlayer) null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "PlayerNotifier.player_error".equals(i.getAction())));
		idle(5000);
		// The screen finishes within five seconds of the broadcast.
		assertTrue(activity.isFinishing());

		// the native engine cannot open a file it doesn't know: its error dialog, whose OK finishes
		File bad = new File(dir, "bad.mp4");
		// Creates an empty file that the shadow extractor has no tracks for.
		bad.createNewFile();
		controller = Robolectric.buildActivity(ConsoleActivity.class, launched(a -> App.openFileMode(a, bad, 2, 0))).setup();
		activity = controller.get();
		createSurface();
		idle(200);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is the general failure line, a newline, then the second entry of the
		// engine's error list.
		assertEquals(activity.getString(R.string.tp_err_the_program_cant_be_played) + "\n"
				+ activity.getResources().getStringArray(R.array.tp_error_ffmpeg_player)[1],
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void topBarMediaInfoAndANewRequestWhilePlaying() throws Exception {
		File file = media("movie.mp4", true);
		play(launched(a -> App.openFileMode(a, file, 2, 0)));
		// Level 40 on a scale of 200 is 20 percent.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 200);
		activity.sendBroadcast(battery);
		idle(1000);
		assertEquals("20", activity.batteryText.getText().toString());
		// At 20 percent the battery text turns yellow.
		assertEquals(Color.YELLOW, activity.batteryText.getCurrentTextColor());
		// Accepts either a 24-hour time or a 12-hour time with AM or PM.
		assertTrue(activity.systemTimeText.getText().toString().matches("\\d{1,2}:\\d\\d( [AP]M)?"));
		assertEquals("movie.mp4", ((TextView) activity.batteryText.getRootView().findViewById(R.id.display_uri))
				.getText().toString().replaceAll(".*/", ""));
		// These values come from the formats media registers: 320x240 video, stereo 44100 Hz audio
		// and 25 frames per second.
		assertEquals("320x240", activity.getVideoInfo());
		assertEquals("2 x 44100Hz, mp4a-latm", activity.getAudioInfo());
		assertEquals(" | " + activity.getString(R.string.tp_console_prompt_fps, "25") + "/25", activity.getFpsInfo());

		File next = media("next.mp4", true);
		// the system pauses the top activity around onNewIntent
		controller.pause().newIntent(launched(a -> App.openFile(a, next))).resume();
		idle(600);
		createSurface();
		idle(200);
		waitFor(() -> activity.videoView.isPlaying());
		// The new request replaces both the screen's playing model and the video view's source.
		assertEquals(next.getPath(), ConsoleActivity.playingMediaModel.getPath());
		assertEquals(next.getPath(), activity.videoView.mUri);
	}

	@Test
	public void aCancelledLongPressStopsStepping() throws Exception {
		File file = media("movie.mp4", true);
		play(launched(a -> App.openFile(a, file)));
		View forward = activity.controlPopup.getContentView().findViewById(R.id.forward);
		touch(forward, MotionEvent.ACTION_DOWN);
		forward.performLongClick();
		idle(10);
		// The step target the long press reached before it is cancelled.
		long target = activity.seekTarget;
		touch(forward, MotionEvent.ACTION_CANCEL);
		idle(1000);
		// After a cancel the target no longer moves, and the long-press state is cleared.
		assertEquals(target, activity.seekTarget);
		assertFalse(activity.longPressing);
	}
}
