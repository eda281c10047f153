/*
 * Plays media in a VideoView. onCreate or onNewIntent checks an ACTION_VIEW intent, and parseData
 * turns its uri into a MediaModel while setting global ApiUrls state such as isFromNet, siteName
 * and playerEngine. initViews builds the popup bars after setContentView. Timed steps run as
 * numbered messages on messageHandler, and static helpers let listener and receiver classes call
 * private members. Many fields are static, so screen size, mode, status and playback positions
 * outlive an instance. onPause suspends or stops playback, onResume posts a resume, restart or
 * new-program message, and finish tears everything down.
 */
package com.norbelia.android.player.app;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.dolby.DolbyMobileAudioEffectClient;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelia.android.player.R;
import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.common.Constants;
import com.norbelia.android.player.index.HistoryBase;
import com.norbelia.android.player.index.IndexStatus;
import com.norbelia.android.player.data.SiteProfile;
import com.norbelia.android.player.index.SiteSettings;
import com.norbelia.android.player.manager.HistoryManager;
import com.norbelia.android.player.model.MediaModel;
import com.norbelia.android.player.service.cache.CacheRefreshState;
import com.norbelia.android.player.service.notify.PlayerNotifier;
import com.norbelia.android.player.ui.VideoView;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.FileInfoUtil;
import com.norbelia.android.player.device.FileUtil;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.device.MediaStoreUtil;
import com.norbelia.android.player.util.TimeFormat;
import com.norbelia.android.player.device.UriUtils;
import com.norbelia.android.player.util.UrlChecker;
import com.norbelia.media.NativeLibs;
import com.vihome.client.ViHomeClient;
import com.vihome.client.ViHomeConfig;
import com.vihome.client.ViHomeDetectListener;
import com.vihome.client.ViHomeDetector;
import com.vihome.client.ViHomeStatusListener;

import dalvik.system.VMRuntime;

import java.io.File;

/**
 * Of the ViHome callbacks here, onProcessUpdate, onStatusUpdate and onErrorEventUTF8 return early
 * for a local source, while onViHomeDetected posts message 1091 in every case. All four hand their
 * work to messageHandler instead of touching views directly.
 */
public class ConsoleActivity extends BaseActivity implements ViHomeDetectListener, ViHomeStatusListener {
	private static final String TAG = "<ConsoleActivity>";

	// screen size modes
	private static final int SCREEN_FILL = 109;
	/**
	 * These codes must stay consecutive from SCREEN_FILL to SCREEN_16_10. adjustScreenSize steps
	 * with ++ and wraps past SCREEN_16_10, and restoreScreenSettings, setScreenButton and
	 * promptScreenFlag treat any value outside that range as invalid.
	 */
	private static final int SCREEN_ORIGINAL_SIZE = 110;
	private static final int SCREEN_KEEP_ASPECT = 111;
	private static final int SCREEN_4_3 = 112;
	private static final int SCREEN_16_9 = 113;
	private static final int SCREEN_16_10 = 114;

	/**
	 * Model from the latest accepted intent, set by onCreate and onNewIntent. onResume compares
	 * its id with playingMediaModel to choose between resuming and starting anew.
	 */
	protected static MediaModel intentMediaModel = null;
	/**
	 * Copy of the model being played. onCreate and startProgram build it with new MediaModel(...),
	 * so it is a separate object from intentMediaModel. savePlayHistory writes create date,
	 * position and duration into it before storing history.
	 */
	public static MediaModel playingMediaModel = null;
	/**
	 * Set by parseData for local files from a non-zero "from" extra, and cleared by
	 * clearFromOuterApp.
	 */
	static boolean fromOuterApp = false;
	/**
	 * Read again at each start from the system 12/24-hour setting by isSystem24HourFormat.
	 */
	static boolean is24HourFormat = false;
	/**
	 * Read only in finish, which unmutes the music stream when it is true.
	 */
	private static boolean muteOnFinish = false;
	/**
	 * While this is true, onResume does not resume a suspended program and only refreshes the play
	 * button.
	 */
	static boolean screenOff = false;
	/**
	 * Written by readDisplayMetrics. Width greater than height is the landscape test used by
	 * hideControls, showConsoleBar, promptScreenFlag, refreshConsoleBar and refreshMediaInfo.
	 */
	public static int screenHeight = 0;
	public static int screenWidth = 0;
	/**
	 * Display pixel format and its bits per pixel, also filled in by readDisplayMetrics.
	 */
	public static int pixelFormat = 0;
	public static int bitsPerPixel = 0;
	/**
	 * Orientation constant taken from IndexStatus.orientationSetting in onCreate. initViews treats
	 * landscape and portrait as locked and every other value as unlocked.
	 */
	static int lockMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	static boolean screenLocked = false;
	/**
	 * Lifecycle marker read through getStatus. onCreate and onResume set launched, the back key
	 * sets notify_quit and finish sets shutdown.
	 */
	private static ActivityStatus status = ActivityStatus.uninitialized;
	public static boolean hasStarted = false;

	/**
	 * Persisted under "screen_size" by saveScreenSettings. restoreScreenSettings reloads it and
	 * replaces an out-of-range value with SCREEN_KEEP_ASPECT.
	 */
	public static int screenMode = SCREEN_KEEP_ASPECT;
	static boolean subtitleShown = true;
	/**
	 * restoreScreenSettings sets it to 0 when subtitles are enabled. resumeLocalPlay treats any
	 * index outside subtitleFiles as no subtitle.
	 */
	static int subtitleIndex = -1; // current subtitle index, -1 means hidden

	/**
	 * Set by onPause for a seekable program that it paused. onResume reads it to post message
	 * 1051.
	 */
	static boolean seekableSuspended = false;
	/**
	 * Set by onPause when it stopped an unseekable program instead. onResume then posts message
	 * 1052.
	 */
	private static boolean unseekableStopped = false;

	/**
	 * These seven values are zeroed, or set to -1, together by resetPlaybackState at each start
	 * and each resume.
	 */
	static long playedPosition = 0;
	static long lastSavedPosition = 0;

	static int lastErrorCode = -1;
	static int lastStatusCode = -1;
	static long startTimeMs = 0;
	static long pauseTimeMs = 0;
	static int lastAction = -1;

	/**
	 * Position of the first finger at ACTION_DOWN. onTouchEvent measures moves from here to detect
	 * a horizontal swipe.
	 */
	private float touchStartX;
	private float touchStartY;
	/**
	 * Bound in onCreate and unbound in onDestroy, in both cases only when Device.isAscend() is
	 * true.
	 */
	private DolbyMobileAudioEffectClient dolbyClient = null;

	/**
	 * Copies of the accepted intent's uri and extras. onPause puts them into the notification's
	 * intent so that tapping it reopens the same item.
	 */
	private Uri startUri = null;
	private Bundle startExtras = null;

	int playAttempts = 0;
	int maxRetries = 10;
	/**
	 * Until enableGestures sets this, onTouchEvent passes every event straight to the superclass.
	 * Each program start clears it again.
	 */
	boolean gestureEnabled = false;

	/**
	 * Segment list for the ffmpeg engine. handleFfmpegPlayerOnCompletion plays
	 * ffmpegPlaylist[ffmpegIndex + 1] when one remains and then advances the index.
	 */
	String[] ffmpegPlaylist = null;
	int ffmpegIndex = 0;

	/**
	 * Wall-clock time in ms, or -1 when unset. finish reports the play duration only when it is
	 * set, and handleMediaPlayerOnError uses it to tell apart errors in the first 10 seconds.
	 */
	long startTime = -1;
	/**
	 * Time of the last runGc collection, or -1 before the first one, which always collects.
	 */
	private long lastGcTime = -1;

	/**
	 * Each flag is set when its receiver is registered in onCreate and cleared by
	 * unregisterReceivers, which skips any receiver whose flag is false.
	 */
	private boolean batteryReceiverRegistered = false;
	private boolean screenReceiverRegistered = false;
	private boolean answerReceiverRegistered = false;
	private boolean browserReceiverRegistered = false;
	private boolean downloadReceiverRegistered = false;

	/**
	 * Screen-bright wake lock. onResume creates it lazily and acquires it, and onPause releases
	 * it.
	 */
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Music-stream maximum from getMaxVolume. 15 is the fallback when the system reports none.
	 */
	int maxVolume = 15;
	/**
	 * Saved volume as 0..100 percent of maxVolume. Key presses and scroll gestures keep it in
	 * step, and it is persisted under "volume".
	 */
	int volumePercent = 0;
	/**
	 * Saved brightness percent, kept within 10..100 and persisted under "brightness_size".
	 */
	int brightnessPercent = 0;
	/**
	 * Set by markSeeking during a gesture. onTouchEvent applies seekTarget on ACTION_UP when this
	 * is true, then clears it.
	 */
	boolean seeking = false;
	/**
	 * The next four fields track one touch sequence from ACTION_DOWN. A swipe of more than 80 px
	 * sideways and under 40 px vertically sets horizontalSwipe; two fingers set zooming and record
	 * startSpacing once.
	 */
	private boolean horizontalSwipe = false;
	private boolean spacingInitialized = false;
	private float startSpacing = 0;
	private boolean zooming = false; // two-finger gesture in progress

	long seekTarget = 0; // milliseconds, also the rewind/forward target of ConsoleTouchListener
	long seekStep = 10000; // rewind/forward step, milliseconds
	boolean longPressing = false;
	boolean touching = false;
	/**
	 * A seek requested while not playing, in ms, or -1 for none. onTouchEvent stores it here
	 * instead of seeking a paused player.
	 */
	long pendingSeek = -1; // milliseconds
	long lastSeekTime = 0;
	long lastUpdateTime = 0;
	long lastNotifyTime = 0;
	/**
	 * Last battery percent, or -1 until known. initViews applies a known level to the new battery
	 * text.
	 */
	int batteryLevel = -1;
	/**
	 * Program duration in ms, or -1 until known. seekByStep and seekByScroll do nothing unless it
	 * is positive, and resumeLocalPlay finishes instead of resuming.
	 */
	long durationMs = -1;
	/**
	 * Start position that startRemotePlay hands to ViHomeDetector.playRemote.
	 */
	long startPosition = -1;

	/**
	 * Set by the power, call and end-call keys. Together with backKeyPressed and
	 * ApiUrls.exceptionOccurred, it stops onPause from posting the paused notification.
	 */
	private boolean powerOrCallKeyPressed = false;
	boolean backKeyPressed = false;
	long lastPauseTime = 0;
	/**
	 * When set, the next ffmpeg completion starts intentMediaModel instead of playing the next
	 * segment.
	 */
	boolean newProgramPending = false;
	/**
	 * Subtitle files found by detectSubtitles beside a local video. Null when there are none, and
	 * for network sources.
	 */
	File[] subtitleFiles = null;

	/**
	 * Set by initViews and cleared in onStop. Methods that check it for null therefore return
	 * early while the activity is stopped.
	 */
	VideoView videoView = null;

	RelativeLayout loadingLayout = null;
	TextView loadingText = null;
	TextView promptText = null;
	ImageView audioBackground = null;
	private LinearLayout controlBarLayout = null;
	/**
	 * Whether this popup is showing serves as the visible-controls test for the back and menu
	 * keys, seekByScroll, the touch seek and refreshMediaInfo.
	 */
	PopupWindow controlPopup = null;
	TextView startTimeText = null;
	TextView endTimeText = null;
	/**
	 * Progress maps to a position as position * 10000 / durationMs in seekByStep and onTouchEvent.
	 */
	SeekBar speedBar = null;
	private ImageView screenButton = null;
	private ImageView rewindButton = null;
	ImageView playButton = null;
	private ImageView forwardButton = null;
	ImageView screenLockButton = null;
	private LinearLayout topRightBar = null;
	private PopupWindow topRightPopup = null;
	private ImageView engineSwitchButton = null;
	private ImageView downloadStreamingButton = null;
	ImageView viHomeButton = null;
	FrameLayout audioStreamPanel = null;
	ImageView audioStreamButton = null;
	private TextView audioStreamCurrent = null;
	private TextView audioStreamTotal = null;

	private FrameLayout subtitlePanel = null;
	private ImageView subtitleButton = null;
	private TextView subtitleCurrent = null;
	private TextView subtitleTotal = null;
	private RelativeLayout batteryTimeLayout = null;
	private PopupWindow batteryTimePopup = null;
	TextView batteryText = null;
	TextView systemTimeText = null;
	private TextView displayUriText = null;
	private LinearLayout mediaInfoLayout = null;
	PopupWindow mediaInfoPopup = null;
	private TextView mediaInfoUrlText = null;
	private TextView videoInfoText = null;
	private TextView audioInfoText = null;
	private TextView othersInfoText = null;
	private TextView fpsInfoText = null;
	private TextView downloadInfoText = null;
	private GestureDetector gestureDetector = null;
	AudioManager audioManager = null;
	private NotificationManager notificationManager = null;
	private HistoryManager historyManager = null;
	ViHomeDetector viHomeDetector = null;
	ViHomeClient viHomeClient = null;
	ArrayAdapter adapter = null;

	/**
	 * Url and seekability saved by startRemotePlay, so that resumeLocalPlay can restart the same
	 * item locally.
	 */
	String currentUrl = null;
	boolean canSeekCurrent = true;

	boolean restartPending = false;
	boolean finishPending = false;
	boolean pauseHandled = false;

	/**
	 * Every timed step goes through this handler. finish sets it to null after clearing its queue,
	 * and from then on the posting methods, which all check for null, do nothing.
	 */
	Handler messageHandler = new ConsoleHandler(this);

	/**
	 * The receivers are created with the instance and registered in onCreate. unregisterReceivers
	 * sets each one to null after unregistering it.
	 */
	private BroadcastReceiver browserSeekReceiver = new BrowserSeekReceiver(this);
	private BroadcastReceiver batteryReceiver = new BatteryReceiver(this);
	private BroadcastReceiver answerReceiver = new AnswerReceiver(this);
	private BroadcastReceiver screenReceiver = new ScreenReceiver(this);
	private BroadcastReceiver downloadReceiver = new DownloadReceiver(this);

	/**
	 * While true, updatePositionText also copies the playing position into promptText.
	 * showSeekPrompt sets it, and showPrompt and hidePrompt clear it.
	 */
	boolean promptPinned = false;
	String dpMode = "direct";
	String tempFileName = "temp.ts";
	/**
	 * Target file of a streaming download, read by showDownloadSuccessDialog.
	 */
	File downloadFile = null;

	/**
	 * Dialog button listeners, created once per instance. playLocalListener and
	 * deleteLocalListener serve the download-success dialog.
	 */
	DialogInterface.OnClickListener firstClickListener = new OnFirstClickListener(this);
	DialogInterface.OnClickListener secondClickListener = new OnSecondClickListener(this);
	DialogInterface.OnClickListener thirdClickListener = new OnThirdClickListener(this);
	DialogInterface.OnClickListener fourthClickListener = new OnFourthClickListener(this);
	DialogInterface.OnClickListener fifthClickListener = new OnFifthClickListener(this);
	DialogInterface.OnClickListener playLocalListener = new PlayLocalListener(this);
	DialogInterface.OnClickListener deleteLocalListener = new DeleteLocalListener(this);

	final void dismissMediaInfoPopup() {
		if ((mediaInfoPopup != null) && mediaInfoPopup.isShowing()) {
			mediaInfoPopup.dismiss();
		}
	}

	/**
	 * Hides the prompt and unpins it, so updatePositionText stops writing positions into it.
	 */
	final void hidePrompt() {
		if (promptText != null) {
			promptText.setVisibility(View.GONE);
			if (promptPinned) {
				setPromptPinned(false);
			}
		}
	}

	/**
	 * The static helpers that take a ConsoleActivity let handler, listener and receiver classes
	 * call private members. This one shows the bars with a 5000 ms timer.
	 */
	static void callShowConsoleBar(ConsoleActivity activity) {
		activity.showConsoleBar(5000);
	}

	/**
	 * Chooses how to present a prepared item by the mime type of its file path. An audio/ type
	 * with a hidden background shows the audio image. Otherwise a pure-audio stream reposts
	 * message 1023, with object 1, after 1000 ms and replaces any pending one. Otherwise a visible
	 * background is hidden. An audio type whose background already shows falls through to the
	 * pure-audio test.
	 */
	final void updateAudioBackground() {
		if ((audioBackground == null) || (videoView == null) || !videoView.isPrepared()) {
			Logger.info(TAG, "not ready yet");
			return;
		}
		String path = UriUtils.getFilePath(videoView.mUri);
		String mime = FileInfoUtil.getMimeType(path);
		Logger.info(TAG, "setAudioBackgroundIfNeed()/" + path + ", " + mime);

		if (mime != null && mime.startsWith("audio/") && !audioBackground.isShown()) {
			Logger.info(TAG, "audioBackgroud VISIBLE");

			audioBackground.setVisibility(View.VISIBLE);
			setBackgroundBitmap(R.drawable.tp_bg_audio);
		} else if (videoView.isPureAudio()) {
			if (messageHandler != null) {
				removeMessage(1023);
				messageHandler.sendMessageDelayed(Message.obtain(messageHandler,
						1023, Integer.valueOf(1)), 1000);
			}
		} else if (audioBackground.isShown()) {
			audioBackground.setVisibility(View.GONE);
			Logger.info(TAG, "audioBackgroud GONE");
		}
	}

	/**
	 * Shows at most one loading text, checked in this order: switching, restoring, seeking, then
	 * any network source; with none, the layout is hidden. videoSwitching and videoRestoring are
	 * one-shot and cleared here, while this method never clears videoSeeking.
	 */
	final void updateLoadingIndicator() {
		if ((loadingText == null) || (loadingLayout == null)) {
			return;
		}
		if (ApiUrls.videoSwitching) {
			ApiUrls.videoSwitching = false;
			loadingText.setText(R.string.tp_console_bluetext_video_switching);
			loadingLayout.setVisibility(View.VISIBLE);
		} else if (ApiUrls.videoRestoring) {
			ApiUrls.videoRestoring = false;
			loadingText.setText(R.string.tp_console_bluetext_video_restoring);
			loadingLayout.setVisibility(View.VISIBLE);
		} else if (ApiUrls.videoSeeking) {
			loadingText.setText(R.string.tp_console_bluetext_video_seeking);
			loadingLayout.setVisibility(View.VISIBLE);
		} else if (ApiUrls.isFromNet) {
			loadingText.setText(R.string.tp_console_bluetext_player_is_loading);
			loadingLayout.setVisibility(View.VISIBLE);
		} else {
			loadingText.setText("");
			loadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Also nulls the popups, so showConsoleBar, showMediaInfo and dispatchKeyEvent do nothing
	 * until initViews makes new ones.
	 */
	final void dismissAllPopups() {
		if ((controlPopup != null) && controlPopup.isShowing()) {
			controlPopup.dismiss();
		}
		if ((topRightPopup != null) && topRightPopup.isShowing()) {
			topRightPopup.dismiss();
		}
		if ((batteryTimePopup != null) && batteryTimePopup.isShowing()) {
			batteryTimePopup.dismiss();
		}
		if ((mediaInfoPopup != null) && mediaInfoPopup.isShowing()) {
			mediaInfoPopup.dismiss();
		}
		controlPopup = null;
		topRightPopup = null;
		batteryTimePopup = null;
		mediaInfoPopup = null;
	}

	/**
	 * Once this is set, onPause skips the paused notification.
	 */
	static void markBackKeyPressed(ConsoleActivity activity) {
		activity.backKeyPressed = true;
	}

	/**
	 * True only when TIME_12_24 is exactly "24". An unset value (null) or "12" gives false.
	 */
	@SuppressWarnings("deprecation")
	private boolean isSystem24HourFormat() {
		String value = Settings.System.getString(
				getContentResolver(),
				Settings.System.TIME_12_24);
		return value != null && value.equals("24");
	}

	/**
	 * Refreshes the static screen size and pixel format from the default display. Callers run it
	 * before setScreenSize, showConsoleBar or screenArea so that those size for the current
	 * orientation.
	 */
	@SuppressWarnings("deprecation")
	private void readDisplayMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pixelFormat = getWindowManager().getDefaultDisplay().getPixelFormat();
		PixelFormat format = new PixelFormat();
		PixelFormat.getPixelFormatInfo(pixelFormat, format);
		bitsPerPixel = format.bitsPerPixel;
		Logger.verbose(TAG, new StringBuilder().append(
				"getDisplayMetrics(): PixelFormat = ").append(pixelFormat)
				.append(", bitsPerPixel: ").append(format.bitsPerPixel)
				.toString());
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		Logger.verbose(TAG, new StringBuilder().append(
				"getDisplayMetrics():screen WxH = ").append(screenWidth)
				.append("x").append(screenHeight).toString());

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Logger.debug(TAG, "getDisplayMetrics():ORIENTATION_LANDSCAPE");
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Logger.debug(TAG, "getDisplayMetrics():ORIENTATION_PORTRAIT");
		}
	}

	/**
	 * Sets up ViHome only for network sources with ViHomeConfig.enabled and an inflated button. It
	 * creates the client, a detector that reports to this activity, and the button's click
	 * listener, and hides the button when the client reports itself unavailable. In every other
	 * case with a button, the button is just hidden.
	 */
	static void detectViHome(ConsoleActivity activity) {
		if (ApiUrls.isFromNet && ViHomeConfig.enabled && (activity.viHomeButton != null)) {
			Logger.info(TAG, "detectViHome()...");
			activity.viHomeClient = new ViHomeClient(activity);
			activity.viHomeDetector = new ViHomeDetector(activity.viHomeClient);
			activity.viHomeDetector.setListener(activity);
			activity.viHomeButton.setOnClickListener(new ViHomeClickListener(activity));
			if (!activity.viHomeClient.isAvailable()) {
				activity.viHomeButton.setVisibility(View.GONE);
			}
		} else if (activity.viHomeButton != null) {
			activity.viHomeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Also assigns audioManager, which dispatchKeyEvent and the volume helpers need, so this must
	 * run before any volume handling. A non-positive maximum falls back to 15.
	 */
	private int getMaxVolume() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (max <= 0) {
			max = 15;
		}
		Logger.debug(TAG, new StringBuilder().append("getMaxVolume() = ").append(max)
				.toString());
		return max;
	}

	/**
	 * Does nothing until onPause has fetched notificationManager for its first notification.
	 */
	private void cancelNotification() {
		if (notificationManager != null) {
			Logger.debug(TAG,
					new StringBuilder().append("cancel(")
							.append(Constants.notificationId)
							.append(")").toString());
			notificationManager.cancel(Constants.notificationId);
		}
	}

	/**
	 * Resumes playback on this device after remote play, from the detector's last position. It
	 * restarts only if the duration is known and the position lies more than 2000 ms before the
	 * end: with durationMs 600000, 597000 resumes, but 599000 posts the completion finish instead.
	 * Local files get their chosen subtitle again. The seek is skipped when the item was
	 * unseekable or the position is 0.
	 */
	static void resumeLocalPlay(ConsoleActivity activity) {
		Logger.verbose(TAG, "ResumeLocalPlay()... ");
		long position = activity.viHomeDetector.getLastPosition();
		if ((activity.durationMs > 0) && (position < activity.durationMs - 2000)) {
			activity.videoView.setVideoPath(activity.currentUrl);
			if (!ApiUrls.isFromNet && (activity.subtitleFiles != null)
					&& (activity.subtitleFiles.length > 0)) {
				if ((subtitleIndex >= 0) && (subtitleIndex < activity.subtitleFiles.length)) {
					activity.videoView.setDisplaySubtitle(activity.subtitleFiles[subtitleIndex].getAbsolutePath());
				} else {
					activity.videoView.setDisplaySubtitle(null);
				}
			}
			if (activity.canSeekCurrent && (position > 0)) {
				Logger.verbose(TAG, "ResumeLocalPlay(): seek to last postion(" + position + ") to play. ");
				activity.videoView.seekTo(position);
			} else {
				Logger.verbose(TAG, "ResumeLocalPlay(): not support seek. ");
			}
			if (activity.playButton != null) {
				activity.playButton.setImageResource(R.drawable.tp_btn_pause);
			}
			activity.audioBackground.setVisibility(View.GONE);
			activity.updateAudioBackground();
			activity.showConsoleBar(5000);
		} else {
			activity.notifyFinishOnCompletion();
		}
	}

	/**
	 * Removes every message code this class posts directly, so startProgram and finish leave no
	 * delayed step from the earlier program. A new code posted in this class must be added here
	 * too.
	 */
	private void clearAllMessages() {
		removeMessage(1002);
		removeMessage(1003);
		removeMessage(1001);
		removeMessage(1004);
		removeMessage(1023);
		removeMessage(1024);
		removeMessage(1025);
		removeMessage(1011);
		removeMessage(1012);
		removeMessage(1014);
		removeMessage(1015);
		removeMessage(1021);
		removeMessage(1022);
		removeMessage(1031);
		removeMessage(1032);
		removeMessage(1033);
		removeMessage(1051);
		removeMessage(1052);
		removeMessage(1053);
		removeMessage(1060);
		removeMessage(1061);
		removeMessage(1062);
		removeMessage(1063);
		removeMessage(1064);
		removeMessage(1065);
		removeMessage(1090);
		removeMessage(1091);
		removeMessage(1092);
		removeMessage(1093);
		removeMessage(1094);
		removeMessage(1095);
	}

	/**
	 * Saves the url and seekability for resumeLocalPlay, then asks the detector to play remotely
	 * from startPosition. Only on success are local playback stopped, ApiUrls.playerSemaphore
	 * released and the remote background shown. The bars are shown with a 5000 ms timer either
	 * way.
	 */
	static void startRemotePlay(ConsoleActivity activity) {
		activity.currentUrl = activity.videoView.mUri;
		activity.canSeekCurrent = activity.videoView.canSeek();
		if (activity.viHomeDetector.playRemote(activity.currentUrl, activity.startPosition)) {
			activity.videoView.stopPlayback();
			Logger.info(TAG, "StartRemotePlay()/stopPlayback() OK");
			ApiUrls.playerSemaphore.release();
			Logger.info(TAG, "StartRemotePlay()/tplayer_sem.release()");
			activity.setBackgroundBitmap(R.drawable.tp_bg_vihome);
			activity.audioBackground.setVisibility(View.VISIBLE);
		}
		activity.showConsoleBar(5000);
	}

	/**
	 * Each notifyFinishOn* method removes its own message before posting, so at most one of each
	 * is pending. They differ only by code and delay; here it is 1060 after 500 ms.
	 */
	private void notifyFinishOnInvoke() {
		Logger.info(TAG, "notifyFinishOnInvoke(" + 500 + ")");
		removeMessage(1060);
		sendDelayedMessage(1060, 500);
	}

	/**
	 * Seek-to-end and completion post their codes, 1063 and 1064, with no delay.
	 */
	final void notifyFinishOnSeekToEnd() {
		Logger.info(TAG, "notifyFinishOnSeekToEnd(" + 0 + ")");
		removeMessage(1063);
		sendDelayedMessage(1063, 0);
	}

	final void notifyFinishOnCompletion() {
		Logger.info(TAG, "notifyFinishOnCompletion(" + 0 + ")");
		removeMessage(1064);
		sendDelayedMessage(1064, 0);
	}

	/**
	 * A source counts as remote only when ViHome is enabled, the item comes from the network, a
	 * client exists and its mode is not "Local". If any one of these fails, the source is local.
	 */
	final boolean isLocalSource() {
		return !ViHomeConfig.enabled || !ApiUrls.isFromNet || (viHomeClient == null)
				|| viHomeClient.getMode().equals("Local");
	}

	/**
	 * Builds the message from the downloaded file's mime type: video and audio get their info
	 * text, and anything else gets name, size and parent folder. The positive button plays the
	 * local copy, the neutral one deletes it, and the negative one only closes the dialog.
	 */
	static void showDownloadSuccessDialog(ConsoleActivity activity) {
		String mime = FileInfoUtil.getMimeType(activity.downloadFile.getName());
		String success = activity.getString(R.string.tp_notify_download_success);
		String message;
		if (mime.startsWith("video/")) {
			message = success + "\n" + FileInfoUtil.getVideoInfo(activity.downloadFile);
		} else if (mime.startsWith("audio/")) {
			message = success + "\n" + FileInfoUtil.getAudioInfo(activity, activity.downloadFile);
		} else {
			message = success + "\n"
					+ activity.getString(R.string.tp_snapshot_filename, activity.downloadFile.getName()) + "\n"
					+ activity.getString(R.string.tp_snapshot_filesize,
							FileInfoUtil.formatSize(activity.downloadFile.length())) + "\n"
					+ activity.getString(R.string.tp_snapshot_filepath, activity.downloadFile.getParent());
		}
		new AlertDialog.Builder(activity).setTitle(R.string.tp_dialog_download_streaming)
				.setIcon(android.R.drawable.ic_menu_save).setMessage(message)
				.setPositiveButton(R.string.tp_dialog_download_streaming_play_local,
						activity.playLocalListener)
				.setNeutralButton(R.string.tp_dialog_download_streaming_delete_local,
						activity.deleteLocalListener)
				.setNegativeButton(R.string.tp_dialog_download_ignore_it, null)
				.show();
	}

	/**
	 * Posts message 1065 after 1000 ms, replacing a pending one.
	 */
	static void notifyFinishOnDownload(ConsoleActivity activity) {
		Logger.info(TAG, "notifyFinishOnDownload(1000)");
		activity.removeMessage(1065);
		activity.sendDelayedMessage(1065, 1000);
	}

	/**
	 * For a seekable item whose last recorded second is not the duration, moves it to the
	 * duration, so a later history save records the end rather than an earlier point. Then posts
	 * the completion finish.
	 */
	static void handleMediaPlayerOnCompletion(ConsoleActivity activity) {
		Logger.verbose(TAG, "handleMediaPlayerOnCompletion()...");
		if ((activity.videoView != null) && activity.videoView.canSeek()
				&& (activity.videoView.getLastSecondPosition() != activity.videoView.getDuration())) {
			activity.videoView.setLastSecondPosition(activity.videoView.getDuration());
		}
		activity.notifyFinishOnCompletion();
	}

	/**
	 * Handles the end of an ffmpeg item in three cases. A pending new program drops the segment
	 * list and starts intentMediaModel. A list with a next segment plays that segment. Otherwise
	 * it finishes like handleMediaPlayerOnCompletion. newProgramPending is cleared only after
	 * startProgram returns.
	 */
	static void handleFfmpegPlayerOnCompletion(ConsoleActivity activity) {
		Logger.verbose(TAG, "handleFfmpegPlayerOnCompletion()...");
		if (activity.newProgramPending) {
			Logger.verbose(TAG, "handleFfmpegPlayerOnCompletion(): to start new programe");
			activity.ffmpegPlaylist = null;
			activity.ffmpegIndex = 0;
			activity.startProgram(intentMediaModel);
			activity.newProgramPending = false;
		} else if ((activity.ffmpegPlaylist != null)
				&& (activity.ffmpegIndex + 1 < activity.ffmpegPlaylist.length)) {
			// Message 1002 is removed before stopping, so none left over from the finished segment
			// runs for the next one. With three segments and ffmpegIndex 0, segment 1 plays and
			// the index becomes 1; setVideoPath reads index + 1 before the increment.
			activity.removeMessage(1002);
			activity.videoView.stopPlayback();
			Logger.info(TAG, "handleFfmpegPlayerOnCompletion()/stopPlayback() OK");
			activity.videoView.setVideoPath(activity.ffmpegPlaylist[activity.ffmpegIndex + 1]);
			activity.ffmpegIndex++;
		} else {
			Logger.verbose(TAG, "handleFfmpegPlayerOnCompletion(): isPlaying() = "
					+ activity.videoView.isPlaying());
			if ((activity.videoView != null) && activity.videoView.canSeek()
					&& (activity.videoView.getLastSecondPosition() != activity.videoView.getDuration())) {
				activity.videoView.setLastSecondPosition(activity.videoView.getDuration());
			}
			activity.notifyFinishOnCompletion();
		}
	}

	/**
	 * Straight-line distance between the first two pointers, or 0 with fewer. Fingers at (0,0) and
	 * (30,40) give 50.
	 */
	private static float getFingerSpacing(MotionEvent event) {
		if (event.getPointerCount() >= 2) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}
		return 0;
	}

	/**
	 * Checks the uri and builds its model, or logs and returns null, showing a toast when there is
	 * no network or the server cannot be reached; callers then finish via notifyFinishOnInvoke.
	 * Along the way it overwrites global ApiUrls state for the new item: isFromNet, playerEngine,
	 * siteName, siteProfile, specialHost, autoEngine and newIntentArrival. Http uris can block on
	 * redirect checks, for up to ten 100 ms waits for two site names.
	 */
	private MediaModel parseData(Uri uri, Bundle extras) {
		Logger.verbose(TAG, "parseData()..." + uri + ", " + extras);

		// Works on copies of the uri and extras, leaving the caller's objects as they were.
		Uri data = Uri.parse(uri.toString());
		Bundle bundle = extras != null ? new Bundle(extras) : null;
		String display = null;
		int action = 0;
		int from = 0;
		if (bundle != null) {
			// Extras read: "title" for the display name, "using" for the local engine, and "from".
			// Each stays null or 0 when absent.
			display = (String) bundle.get("title");
			action = bundle.getInt("using");
			from = bundle.getInt("from");
		}
		Logger.debug(TAG, new StringBuilder().append("parseData()/")
				.append("title = ")
				.append((display != null) && (display.length() > 0) ? display : null).append(", using: ")
				.append(action).append(", from: ").append(from).toString());
		String scheme = data.getScheme();

		if ((scheme == null) || (scheme.length() == 0)) {
			Logger.error(TAG, "parseData()/" + "Invalid uri: " + " scheme is null");
			return null;
		}

		scheme = scheme.toLowerCase();
		// After lowercasing, only "http" exactly counts as online, plus any scheme that starts
		// with rtsp or mms. "https" is therefore rejected below, along with anything that is not
		// content or file.
		boolean onlineScheme = "http".equals(scheme)
				|| scheme.startsWith("rtsp") || scheme.startsWith("mms");

		if (!"content".equals(scheme) && !"file".equals(scheme) && !onlineScheme) {
			Logger.error(TAG, new StringBuilder().append("parseData()/")
					.append("Invalid uri: ").append(" scheme is ").append(scheme)
					.toString());
			return null;
		}

		// Reset for every accepted scheme, before the branches decide their values.
		// newIntentArrival tells onCreate, onNewIntent and onResume that a fresh intent is
		// waiting.
		ApiUrls.newIntentArrival = true;
		ApiUrls.specialHost = false;
		ApiUrls.autoEngine = false;

		MediaModel mediaModel;

		if ("content".equals(scheme) || "file".equals(scheme)) {

			ApiUrls.isFromNet = false;
			// The decoded path is only checked for emptiness. For a content uri it is then
			// replaced by the file path that MediaStoreUtil reports.
			String path = Uri.decode(data.getEncodedPath());
			if ((path == null) || (path.length() == 0)) {
				Logger.error(TAG, new StringBuilder().append("parseData()/")
						.append("Invalid uri: ").append(" decode error")
						.toString());
				return null;
			}
			Logger.debug(TAG, new StringBuilder().append("parseData()/")
					.append("decode uri: ").append(path).toString());

			if ("content".equals(scheme)) {
				path = MediaStoreUtil.getDataPath(data);
				if ((path == null) || (path.length() == 0)) {
					Logger.error(TAG, new StringBuilder().append("parseData()/")
							.append("Invalid uri: ").append(" getMediaPath failed")
							.toString());
					return null;
				}
			}

			String mime = FileInfoUtil.getMimeType(path);

			// Only video/ and audio/ mime types from the path's suffix pass.
			if (!mime.startsWith("video/") && !mime.startsWith("audio/")) {
				Logger.error(TAG, new StringBuilder().append("parseData()/")
						.append("Invalid uri: ").append(" not audio or video file suffix")
						.toString());
				return null;
			}

			File file = new File(path);
			if (!file.exists()) {
				Logger.error(TAG, new StringBuilder().append("parseData()/")
						.append("Invalid uri: ").append(" file not exists")
						.toString());
				return null;
			}

			// 1: native engine, 2: jni engine
			if ((action == 2) || (action == 1)) {
				ApiUrls.playerEngine = action;
			} else {
				// Any other "using" value, including the 0 that an absent extra gives, lets
				// Device.chooseOptimumPlayer decide from the file path.
				ApiUrls.playerEngine = Device.chooseOptimumPlayer(file.getAbsolutePath());
			}

			// A non-zero "from" extra asks for the other start of the two, head or last position
			// (see ConsoleHandler).
			ConsoleActivity.fromOuterApp = from != 0;

			String state;
			if (ApiUrls.useProxy) {
				state = "with proxy";
			} else {
				state = "no proxy";
			}
			if (ApiUrls.playerEngine == 1) {
				Logger.info(TAG, new StringBuilder().append(
						"using native engine ").append(state).toString());
			}
			if (ApiUrls.playerEngine == 2) {
				Logger.info(TAG, new StringBuilder().append("using jni engine ")
						.append(state).toString());
			}

			FileUtil.getInstance();

			// The file is checked again here. The model is built from its absolute path, name and
			// length, with an id from UriUtils.getMediaId and no site name.
			if (!file.exists()) {
				mediaModel = null;
			} else {
				mediaModel = new MediaModel();
				int id = UriUtils.getMediaId(file.getAbsolutePath(), null);
				mediaModel.setId(id);
				Logger.info("<FileUtil>", "createMM()/setId(" + id + ") for " + file.getAbsolutePath());
				mediaModel.setPath(file.getAbsolutePath());
				mediaModel.setTitle(file.getName());
				mediaModel.setSize(file.length());
			}

		} else {

			// Network branch. A host is required, and with no active network a toast is shown and
			// null is returned.
			String host = UriUtils.getHost(data.toString());
			if ((host == null) || (host.length() == 0)) {
				Logger.error(TAG, new StringBuilder().append("parseData()/")
						.append("Invalid uri: ").append(" host is null").toString());
				return null;
			}
			Logger.debug(TAG, new StringBuilder().append("parseData()/")
					.append("host is ").append(host).toString());

			if (!Device.hasActiveNetwork()) {
				String tip = getString(R.string.tp_err_incompatible_exit);
				tip += getString(R.string.tp_err_incompatible_no_active_network_exists);
				Logger.error(TAG, new StringBuilder().append("parseData()/").append(tip)
						.toString());
				Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_LONG)
						.show();
				return null;
			}

			Logger.debug(TAG, new StringBuilder().append("parseData()/")
					.append("original uri: ").append(data.toString()).toString());

			// If the path was percent-encoded, its encoded form in the full uri string is replaced
			// by the decoded one: a path "/a%20b.mp4" becomes "/a b.mp4", while scheme, host and
			// query stay as they were. A path with no escapes compares equal and is left alone.
			String encoded = data.getEncodedPath();
			String decodedPath = Uri.decode(encoded);

			int start = data.toString().indexOf(encoded);
			if ((start >= 0) && (start < data.toString().length())
					&& !encoded.equalsIgnoreCase(decodedPath)) {
				Logger.debug(TAG, new StringBuilder().append("parseData()/")
						.append("original uri is an encoded uri").toString());
				String uriString = data.toString();
				uriString = uriString.substring(0, start) + decodedPath + uriString.substring(start + encoded.length());
				data = Uri.parse(uriString);
				Logger.debug(TAG, new StringBuilder().append("parseData()/")
						.append("decoded uri: ").append(data.toString())
						.toString());
			}

			// url starts as the uri string. For http it is replaced by the redirect result, and it
			// is the path stored in the model.
			ApiUrls.isFromNet = true;
			ApiUrls.siteName = null;
			String url = data.toString();
			if ("http".equals(scheme)) {

				ApiUrls.siteName = UriUtils.identifySite(url);
				// Mode 3 is the default when no site is identified. SiteSettings gives the mode
				// for a known name.
				int mode = 3;

				if (ApiUrls.siteName != null) {
					mode = SiteSettings.getModeByName(ApiUrls.siteName);
				}

				// For this one site name, when the fixed prefix occurs after position 0, that is
				// inside a longer uri, the uri is cut to start at the prefix.
				if ("yinyuetai/ipad/flv".equals(ApiUrls.siteName)) {
					String originalUri = data.toString();
					if ((originalUri != null) && (originalUri.length() > 0)) {
						int startIndex = originalUri
								.indexOf("http://hc.yinyuetai.com/");
						if (startIndex > 0) {
							data = Uri.parse(originalUri.substring(startIndex));
							Logger.debug(TAG, new StringBuilder().append("parseData()/")
									.append("ajusted uri: ")
									.append(data.toString()).toString());
						}
					}
				}

				// Resolves redirects. A null result means the server could not be reached, so a
				// toast and a null return follow. A different url is a redirect and ends the loop.
				// An unchanged url ends it at once, except for the two site names below, which
				// wait 100 ms and retry, at most 10 times in all.
				int retry = 0;
				while (true) {
					url = UriUtils.resolveRedirect(data.toString());
					if (url == null) {
						String error = getString(R.string.tp_err_incompatible_exit);
						error += getString(R.string.tp_err_incompatible_failed_to_connect_server);
						Logger.error(TAG, new StringBuilder().append("parseData()/")
								.append(error).toString());
						Toast.makeText(getApplicationContext(), error,
								Toast.LENGTH_LONG).show();
						return null;
					}
					if (!url.equals(data.toString())) {
						Logger.debug(TAG, new StringBuilder().append("parseData()/")
								.append("redirect uri: ").append(url).toString());
						break;
					}

					if ("cntv/ipad/m3u8".equals(ApiUrls.siteName) || "sohu_tv/ipad/m3u8".equals(ApiUrls.siteName)) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					} else {
						break;
					}
					if (++retry >= 10) {
						break;
					}
				}

				// A site identified from the redirect target replaces the original name and its
				// mode.
				String redirectSite = UriUtils.identifyRedirectSite(url);
				if ((redirectSite != null) && (!redirectSite.equals(ApiUrls.siteName))) {
					ApiUrls.siteName = redirectSite;
					mode = SiteSettings.getModeByName(redirectSite);
				}
				String key = UriUtils.getUrlKey(url, ApiUrls.siteName);

				Logger.debug(TAG, "parseData()/" + "uri identify as: " + ApiUrls.siteName
						+ ((redirectSite != null) && (!redirectSite.equals(ApiUrls.siteName)) ? " by redirect"
								: " by original")
						+ ", using " + mode + ", " + host + ", "
						+ (key == null ? (Object) Integer.valueOf(0) : (Object) Integer.toHexString(key.hashCode()))
						+ ", " + key);

				// Done before the engine choice, which first asks NativeLibs whether jni is
				// unavailable.
				if (!NativeLibs.isLoaded()) {
					Logger.verbose(TAG, "parseData()/try MyLibs.load()");
					NativeLibs.load();
					Logger.verbose(TAG, "parseData()/MyLibs.load() end");
				} else if (NativeLibs.needsReload()) {
					Logger.verbose(TAG, "parseData()/try MyLibs.reload(true)");
					NativeLibs.reload(true);
					Logger.verbose(TAG, "parseData()/MyLibs.reload(true) end");
				}

				// 1: native engine, 2: jni engine
				if (NativeLibs.isJniUnavailable()) {
					// Engine order: jni unavailable forces native. Otherwise a site mode of 1 or 2
					// decides. Otherwise mode 3 with a non-zero globalPlayMode follows that
					// setting, and a value other than 1 or 2 leaves playerEngine as it was.
					// Otherwise a fallback picks native with autoEngine set or jni; known-site
					// urls use Device.prefersJniPlayer for that test.
					ApiUrls.playerEngine = 1;
				} else if (UriUtils.isKnownSiteUrl(ApiUrls.siteName, url)) {
					if (1 == mode) {
						ApiUrls.playerEngine = 1;
					} else if (2 == mode) {
						ApiUrls.playerEngine = 2;
					} else if ((3 == mode) && (IndexStatus.globalPlayMode != 0)) {
						if (1 == IndexStatus.globalPlayMode) {
							ApiUrls.playerEngine = 1;
						} else if (2 == IndexStatus.globalPlayMode) {
							ApiUrls.playerEngine = 2;
						}
					} else if (!Device.prefersJniPlayer(ApiUrls.siteName)) {
						ApiUrls.autoEngine = true;
						ApiUrls.playerEngine = 1;
					} else {
						ApiUrls.playerEngine = 2;
					}
				} else {
					if (1 == mode) {
						ApiUrls.playerEngine = 1;
					} else if (2 == mode) {
						ApiUrls.playerEngine = 2;
					} else if ((3 == mode) && (IndexStatus.globalPlayMode != 0)) {
						if (1 == IndexStatus.globalPlayMode) {
							ApiUrls.playerEngine = 1;
						} else if (2 == IndexStatus.globalPlayMode) {
							ApiUrls.playerEngine = 2;
						}
					} else if ((ApiUrls.siteName != null) || UrlChecker.isNativePlayable(key)) {
						ApiUrls.autoEngine = true;
						ApiUrls.playerEngine = 1;
					} else {
						ApiUrls.playerEngine = 2;
					}
				}

				// specialHost, reset to false earlier in parseData, is set only for two fixed host
				// suffixes.
				if (host.endsWith("v.iask.com") || host.endsWith("hc.yinyuetai.com")) {
					ApiUrls.specialHost = true;
				}
			} else if (scheme.startsWith("rtsp") || scheme.startsWith("mms")) {
				Logger.debug(TAG, new StringBuilder().append("parseData()/")
						.append("scheme is ").append(scheme).toString());

				// rtsp and mms use jni only when globalPlayMode is 2. Every other value gives
				// native.
				if ((IndexStatus.globalPlayMode != 1) && (IndexStatus.globalPlayMode == 2)) {
					ApiUrls.playerEngine = 2;
				} else {
					ApiUrls.playerEngine = 1;
				}
			}

			// The model's id comes from the url and site name. Its path is the resolved url for
			// http, or the original uri string for rtsp and mms.
			mediaModel = new MediaModel();
			int id = UriUtils.getMediaId(url, ApiUrls.siteName);
			mediaModel.setId(id);
			Logger.debug(TAG, new StringBuilder().append("parseData()/")
					.append("intent_mediamodel.setId(").append(id)
					.append(") for ").append(url).toString());
			mediaModel.setPath(url);

			// Title is the "title" extra when given. Otherwise it is a short name joined by " | ":
			// the site name up to its last '/' with the remaining slashes turned into '_', or else
			// the host, followed by the scheme for rtsp and mms. A site "a/b/c" gives "a_b"; an
			// rtsp uri with host "h" and no site gives "h | rtsp".
			if ((display != null) && (display.length() > 0)) {
				mediaModel.setTitle(display);
			} else {
				String shortname = "";
				if ((ApiUrls.siteName != null)
						&& (ApiUrls.siteName.length() > 0)) {
					if (shortname.length() > 0) {
						shortname += " | ";
					}

					String name = ApiUrls.siteName;
					int pos = ApiUrls.siteName.lastIndexOf('/');
					if ((pos > 0)
							&& (pos < ApiUrls.siteName.length())) {
						name = name.substring(0, pos);
					}

					name = name.replace("/", "_");
					shortname += name;

				} else {
					if ((host != null) && (host.length() > 0)) {
						if (shortname.length() > 0) {
							shortname += " | ";
						}
						shortname += host;
					}
				}

				if ((scheme != null)
						&& (scheme.startsWith("rtsp") || scheme.startsWith("mms"))) {
					if (shortname.length() > 0) {
						shortname += " | ";
					}
					shortname += scheme;
				}

				mediaModel.setTitle(shortname);
			}

			// A known site name loads its SiteProfile. When the profile has a config it is
			// applied, and for an automatic engine choice it may replace playerEngine, given
			// ApiUrls.preferredEngine. With no site name the old profile is dropped.
			if (ApiUrls.isFromNet) {
				String name = ApiUrls.siteName;
				if ((name != null) && (name.length() > 0)) {
					ApiUrls.siteProfile = new SiteProfile(name);
					if (ApiUrls.siteProfile.getConfig() != null) {
						ApiUrls.siteProfile.apply();
						if (ApiUrls.autoEngine) {
							ApiUrls.playerEngine = ApiUrls.siteProfile.chooseEngine(ApiUrls.playerEngine,
									ApiUrls.preferredEngine);
						}
					}
				} else {
					ApiUrls.siteProfile = null;
				}
			}
		}

		if (ApiUrls.playerEngine == 1) {
			Logger.debug(TAG, new StringBuilder().append("parseData()/")
					.append("using native engine").toString());
		}
		if (ApiUrls.playerEngine == 2) {
			Logger.debug(TAG, new StringBuilder().append("parseData()/")
					.append("using jni engine").toString());
		}
		return mediaModel;
	}

	/**
	 * Clamps to 0.1..1.0 and applies to this window only. The 0.1 floor matches the 10% floor of
	 * brightnessPercent.
	 */
	void setScreenBrightness(float brightness) {
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		layout.screenBrightness = (float) Math.max(0.1, Math.min(brightness, 1.0));
		getWindow().setAttributes(layout);
	}

	/**
	 * Does nothing once finish has nulled messageHandler.
	 */
	void sendDelayedMessage(int what, long delay) {
		if (messageHandler != null) {
			messageHandler.sendEmptyMessageDelayed(what, delay);
		}
	}

	/**
	 * Applies a pinch to the screen mode. pinchIn is true for a pinch in and false for a spread. A
	 * spread moves original, keep-aspect and the ratio modes to fill. A pinch from fill picks
	 * whichever of original and keep-aspect covers more area. From original, keep-aspect or a
	 * ratio it picks whichever covers less. Areas come from screenArea with the current screen and
	 * video size.
	 */
	private void shrinkScreenSize(int mode, boolean pinchIn) {
		if (videoView != null) {
			Logger.verbose(TAG, new StringBuilder().append("shrinkScreenSize(")
					.append(mode).append(")...").append("video:WxH = ")
					.append(videoView.getVideoSourceWidth()).append("x")
					.append(videoView.getVideoSourceHeight()).append("; ")
					.append("screen:WxH = ").append(screenWidth).append("x")
					.append(screenHeight).toString());

			switch (mode) {
			case SCREEN_FILL:
				if (pinchIn) {
					if (screenArea(SCREEN_ORIGINAL_SIZE) < screenArea(SCREEN_KEEP_ASPECT)) {
						screenMode = SCREEN_KEEP_ASPECT;
					} else {
						screenMode = SCREEN_ORIGINAL_SIZE;
					}
					setScreenButton(screenMode);
					promptScreenFlag(screenMode);
					Logger.info(TAG, new StringBuilder()
							.append("shrinkScreenSize()/screen_flag=")
							.append(screenMode).toString());
				} else {
					promptScreenFlag(screenMode);
				}
				break;
			case SCREEN_ORIGINAL_SIZE:
				if (pinchIn) {
					if (screenArea(mode) < screenArea(SCREEN_KEEP_ASPECT)) {
						promptScreenFlag(screenMode);
					} else {
						screenMode = SCREEN_KEEP_ASPECT;
						setScreenButton(screenMode);
						promptScreenFlag(screenMode);
						Logger.info(TAG, new StringBuilder()
								.append("shrinkScreenSize()/screen_flag=")
								.append(screenMode).toString());
					}
				} else {
					screenMode = SCREEN_FILL;
					setScreenButton(screenMode);
					promptScreenFlag(screenMode);
					Logger.info(TAG, new StringBuilder()
							.append("shrinkScreenSize()/screen_flag=")
							.append(screenMode).toString());
				}
				break;
			case SCREEN_KEEP_ASPECT:
			case SCREEN_4_3:
			case SCREEN_16_9:
			case SCREEN_16_10:
				if (pinchIn) {
					if (screenArea(SCREEN_ORIGINAL_SIZE) < screenArea(SCREEN_KEEP_ASPECT)) {
						screenMode = SCREEN_ORIGINAL_SIZE;
					} else {
						screenMode = SCREEN_KEEP_ASPECT;
					}
				} else {
					screenMode = SCREEN_FILL;
				}
				setScreenButton(screenMode);
				promptScreenFlag(screenMode);
				Logger.info(TAG, new StringBuilder()
						.append("shrinkScreenSize()/screen_flag=")
						.append(screenMode).toString());
				break;
			default:
				break;
			}

			Logger.info(TAG, new StringBuilder().append("shrinkScreenSize()/screen_flag=")
					.append(screenMode).toString());

			// Pure audio has no picture to size, so the view gets the same -1, -1 scale that
			// setScreenSize uses for an unknown video size.
			if (!videoView.isPureAudio()) {
				setScreenSize(screenMode);
			} else {
				videoView.setVideoScale(-1, -1);
			}
		}
	}

	/**
	 * Unseekable items return before anything is written. Otherwise the model is updated first;
	 * local files also refresh CacheRefreshState, with the duration multiplied by 1000; then the
	 * history store is updated and committed. Because it is synchronized, it never interleaves
	 * with finish on the same instance.
	 */
	final synchronized void savePlayHistory(long createDate, long position, long duration) {
		if (videoView == null) {
			Logger.warn(TAG, "savePlayHistory() failed: myVideo is null");
			return;
		}
		if (playingMediaModel == null) {
			Logger.warn(TAG, "savePlayHistory() failed: playing_mediamodel is null");
			return;
		}

		Logger.verbose(TAG, new StringBuilder()
				.append("savePlayHistory()...")
				.append(position).append("/").append(duration)
				.toString());

		if (!videoView.canSeek()) {
			Logger.debug(TAG, new StringBuilder()
				.append("savePlayHistory()")
				.append(" / !canSeek(), exit.")
				.toString());
			return;
		}

		if (playingMediaModel == null) {
			Logger.warn(TAG, "update failed: ConsoleActivity.playing_mediamodel is null");
		} else {
			Logger.debug(TAG, new StringBuilder()
					.append("updateCurrentMediaModel(")
					.append(position).append("/").append(duration)
					.append(FileInfoUtil.formatElapsed(System.currentTimeMillis() - createDate))
					.append(")").toString());
			playingMediaModel.setCreateDate(createDate);
			playingMediaModel.setPosition(position);
			playingMediaModel.setDuration(duration);
		}

		if (!ApiUrls.isFromNet) {
			CacheRefreshState.updateSnapInfo(playingMediaModel.getPath(), createDate, position, duration * 1000);
		}

		if (historyManager != null) {
			MediaModel mediaModel = playingMediaModel;
			Logger.verbose("<HistoryManager>", "updateDBAfterExitPlayer()......");
			if (mediaModel == null) {
				Logger.warn("<HistoryManager>", "Failed: playing_mediamodel is null");
			} else {
				String key;
				HistoryBase history;
				// Network entries are keyed by the site-specific url key and local ones by the
				// file path, each in its own history store.
				if (ApiUrls.isFromNet) {
					key = UriUtils.getUrlKey(mediaModel.getPath(), ApiUrls.siteName);
					history = HistoryBase.getNetworkHistory();
				} else {
					key = mediaModel.getPath();
					history = HistoryBase.getLocalHistory();
				}
				if (history != null) {
					history.update(key, mediaModel.getCreateDate(), mediaModel.getPosition(),
							mediaModel.getDuration());
					history.commit();
				}
			}
		} else {
			Logger.warn(TAG, "savePlayHistory() / update MediaModel only");
		}
	}

	/**
	 * Turns a vertical scroll into a volume percent. The distance is taken as a percent of screen
	 * height, plus 1 so any scroll moves at least one step; positive distance lowers and negative
	 * raises, clamped to 0..100. With screenHeight 720, distance -36 and volumePercent 50, delta
	 * is 5 and next is 56; with maxVolume 15 the level is round(8.4) = 8. Stream and prompt change
	 * only when that level differs from the current one.
	 */
	static void adjustVolumeByScroll(ConsoleActivity activity, float distance) {
		if ((activity.audioManager != null) && (screenHeight > 0)) {
			float delta = Math.abs(distance * 100.0F / screenHeight);
			int current = activity.volumePercent;
			int next;
			if (distance > 0.0F) {
				next = current - (int) (delta + 1.0);
			} else {
				next = (int) (delta + 1.0) + current;
			}
			activity.volumePercent = next > 100 ? 100 : (next < 0 ? 0 : next);
			int volume = Math.round((float) activity.volumePercent * activity.maxVolume / 100.0F);
			if (volume != activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
				Logger.debug(TAG, "setStreamVolume " + volume);
				activity.setVolume(volume);
				activity.showPrompt(activity.getString(R.string.tp_console_prompt_volume,
						Integer.valueOf(volume)));
			}
		}
	}

	static void callSendDelayedMessage(ConsoleActivity activity, int what, int delay) {
		activity.sendDelayedMessage(what, (long) delay);
	}

	/**
	 * Moves the seek target one step for the rewind or forward button, ignoring other view ids,
	 * and restarts the 1011 timer for 5000 ms. For a remote source only the bar moves, by getMax()
	 * * step / durationMs, clamped to 0 and to getMax() - 10. Locally, only a seekable item moves
	 * seekTarget, clamped to 0..durationMs. With durationMs 600000, seekTarget 30000 and a 10000
	 * rewind, it becomes 20000, shown as progress 333.
	 */
	static void seekByStep(ConsoleActivity activity, int viewId, long step) {
		if ((activity.videoView != null) && (activity.speedBar != null) && (activity.durationMs > 0)) {
			int direction;
			if (R.id.rewind == viewId) {
				direction = -1;
			} else {
				if (R.id.forward != viewId) {
					return;
				}
				direction = 1;
			}
			if (!activity.isLocalSource()) {
				activity.removeMessage(1011);
				activity.sendDelayedMessage(1011, 5000);
				int progress = (int) (direction * (activity.speedBar.getMax() * step / activity.durationMs)
						+ activity.speedBar.getProgress());
				if (progress < 0) {
					progress = 0;
				}
				if (progress >= activity.speedBar.getMax()) {
					progress = activity.speedBar.getMax() - 10;
				}
				activity.speedBar.setProgress(progress);
				activity.showSeekPrompt(activity.durationMs * progress / 10000);
			} else if (activity.videoView.canSeek()) {
				activity.removeMessage(1011);
				activity.sendDelayedMessage(1011, 5000);
				activity.seekTarget += direction * step;
				if (activity.seekTarget < 0) {
					activity.seekTarget = 0;
				} else if (activity.seekTarget > activity.durationMs) {
					activity.seekTarget = activity.durationMs;
				}
				activity.showSeekPrompt(activity.seekTarget);
				activity.speedBar.setProgress((int) (activity.seekTarget * 10000 / activity.durationMs));
			}
		}
	}

	static void callShowPrompt(ConsoleActivity activity, String text) {
		activity.showPrompt(text);
	}

	static void callHideControls(ConsoleActivity activity, boolean force) {
		activity.hideControls(force);
	}

	public static void setStatus(ActivityStatus value) {
		Logger.info(TAG, "setStatus(" + value + ")");
		status = value;
	}

	/**
	 * Anything but portrait counts as landscape, including an undefined orientation.
	 */
	static boolean isLandscape(ConsoleActivity activity) {
		return activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
	}

	static void markSeeking(ConsoleActivity activity) {
		activity.seeking = true;
	}

	public static ActivityStatus getStatus() {
		return status;
	}

	/**
	 * Same scroll scaling as adjustVolumeByScroll, but clamped to 10..100: a result above 100
	 * gives 100 and one below 10 gives 10. The window changes only when the value changes, while
	 * the prompt shows every time, even at a limit.
	 */
	static void adjustBrightnessByScroll(ConsoleActivity activity, float distance) {
		if (screenHeight > 0) {
			float delta = Math.abs(distance * 100.0F / screenHeight);
			int current = activity.brightnessPercent;
			int next;
			if (distance > 0.0F) {
				next = current - (int) (delta + 1.0);
			} else {
				next = (int) (delta + 1.0) + current;
			}
			int value = 100;
			if (next <= 100) {
				value = next < 10 ? 10 : next;
			}
			if (value != activity.brightnessPercent) {
				activity.brightnessPercent = value;
				activity.setScreenBrightness(activity.brightnessPercent / 100.0F);
			}
			activity.showPrompt(activity.getString(R.string.tp_console_prompt_brightness,
					Integer.valueOf(activity.brightnessPercent)));
		}
	}

	static void sendMessageLater(ConsoleActivity activity, int what, long delay) {
		activity.sendDelayedMessage(what, delay);
	}

	/**
	 * Only sets seekTarget; the seek itself happens on ACTION_UP in onTouchEvent. It needs a local
	 * seekable item with known duration and the control bar showing. A scroll across the full
	 * screen width spans the whole duration: with durationMs 600000, screenWidth 1280 and distance
	 * 64, delta is 30000 and the target lands 30001 ms past the current position. Negative
	 * distance moves back.
	 */
	static void seekByScroll(ConsoleActivity activity, float distance) {
		if (activity.isLocalSource() && (screenWidth > 0) && (activity.durationMs > 0)
				&& (activity.videoView != null) && activity.videoView.canSeek()
				&& (activity.controlPopup != null) && activity.controlPopup.isShowing()) {
			float delta = Math.abs(activity.durationMs * distance / screenWidth);
			long currentPosition = activity.videoView.getCurrentPosition();
			activity.seekTarget = distance > 0.0F ? currentPosition + (int) (delta + 1.0)
					: currentPosition - (int) (delta + 1.0);
			if (activity.seekTarget < 0) {
				activity.seekTarget = 0;
			} else if (activity.seekTarget > activity.durationMs) {
				activity.seekTarget = activity.durationMs;
			}
			activity.showSeekPrompt(activity.seekTarget);
		}
	}

	/**
	 * Unlike showPrompt, this pins the prompt so updatePositionText keeps it current, and it
	 * writes the same time into the start-time text. Message 1012 is reposted 2000 ms out on every
	 * call.
	 */
	void showSeekPrompt(long position) {
		if ((videoView != null) && (promptText != null) && (startTimeText != null)) {
			String text = TimeFormat.format(position);
			setPromptPinned(true);
			startTimeText.setText(text == null ? "" : text);
			removeMessage(1012);
			promptText.setText(text == null ? "" : text);
			if (!promptText.isShown()) {
				promptText.setVisibility(View.VISIBLE);
				promptText.setGravity(Gravity.NO_GRAVITY);
			}
			sendDelayedMessage(1012, 2000);
		}
	}

	/**
	 * Maps landscape and portrait to themselves and any other mode to SCREEN_ORIENTATION_SENSOR.
	 */
	static void restoreRotate(ConsoleActivity activity, int mode) {
		int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		switch (mode) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		default:
			break;
		}
		activity.setRequestedOrientation(orientation);
		Logger.debug(TAG, "restoreRotate()/setRequestedOrientation: " + orientation);
	}

	/**
	 * Always updates the start-time text; the prompt follows only while it is pinned.
	 */
	static void updatePositionText(ConsoleActivity activity, long position) {
		if ((activity.videoView != null) && (activity.promptText != null) && (activity.startTimeText != null)) {
			String text = TimeFormat.format(position);
			activity.startTimeText.setText(text);
			if (activity.promptPinned) {
				activity.promptText.setText(text);
			}
		}
	}

	static void enableGestures(ConsoleActivity activity) {
		activity.gestureEnabled = true;
	}

	static void callShowSeekPrompt(ConsoleActivity activity, long position) {
		activity.showSeekPrompt(position);
	}

	/**
	 * Shows an unpinned prompt and replaces any pending 1012 with a new one 2000 ms out. A null
	 * text shows as empty.
	 */
	private void showPrompt(String text) {
		if ((videoView != null) && (promptText != null)) {
			removeMessage(1012);
			setPromptPinned(false);
			promptText.setText(text == null ? "" : text);
			if (!promptText.isShown()) {
				promptText.setVisibility(View.VISIBLE);
				promptText.setGravity(Gravity.NO_GRAVITY);
			}
			sendDelayedMessage(1012, 2000);
		}
	}

	private static void setUnseekableStopped(boolean stopped) {
		unseekableStopped = stopped;
		Logger.info(TAG, "unseekableStoped = " + unseekableStopped);
	}

	/**
	 * Ignores levels outside 0..100. 25 and above is green, 10..24 yellow and below 10 red, and 0
	 * shows "X". The view is touched only when its colour or text changes.
	 */
	private void setBatteryLevel(int level) {
		if ((batteryText != null) && (level >= 0) && (level <= 100)) {
			String text = String.valueOf(level);
			int color;
			if (level >= 25) {
				color = Color.GREEN;
			} else if (level >= 10) {
				color = Color.YELLOW;
			} else {
				color = Color.RED;
				if (level == 0) {
					text = "X";
				}
			}
			if (color != batteryText.getCurrentTextColor()) {
				batteryText.setTextColor(color);
			}
			if (!text.equals(batteryText.getText())) {
				batteryText.setText(text);
			}
		}
	}

	static void callSetBatteryLevel(ConsoleActivity activity, int level) {
		activity.setBatteryLevel(level);
	}

	// prompts only when debug logging is on
	void showDebugPrompt(String text) {
		if (Logger.isLoggable()) {
			showPrompt(text);
		}
	}

	/**
	 * Without force, popups are dismissed only in landscape, so a portrait bar stays up. The
	 * prompt is hidden in both cases.
	 */
	private void hideControls(boolean force) {
		if (force || (screenWidth > screenHeight)) {
			if ((controlPopup != null) && controlPopup.isShowing()) {
				controlPopup.dismiss();
			}
			if ((batteryTimePopup != null) && batteryTimePopup.isShowing()) {
				batteryTimePopup.dismiss();
			}
			if ((topRightPopup != null) && topRightPopup.isShowing()) {
				topRightPopup.dismiss();
			}
		}

		if (promptText.isShown()) {
			hidePrompt();
		}
	}

	/**
	 * The 1011 timer is reset before the guard, so it is rearmed even when nothing is shown, and a
	 * delay of 0 or less only cancels it. Nothing is shown unless the video is on screen and all
	 * three popups exist with none showing yet. Heights come from the shorter side: on 1280x720
	 * the top bar is 720/12 = 60 capped to 40, the control bar is 180, and the top-right bar is
	 * 256 wide with one icon height per visible button.
	 */
	private void showConsoleBar(int delay) {
		removeMessage(1011);
		if (delay > 0) {
			sendDelayedMessage(1011, (long) delay);
		}
		if ((videoView == null) || !videoView.isShown() || (batteryTimePopup == null)
				|| batteryTimePopup.isShowing() || (topRightPopup == null) || topRightPopup.isShowing()
				|| (controlPopup == null) || controlPopup.isShowing()) {
			return;
		}
		Logger.info(TAG, "showConsoleBar() / screen WxH = " + screenWidth + "x" + screenHeight);
		int min = Math.min(screenWidth, screenHeight);
		int topHeight = min / 12;
		if (topHeight > 40) {
			topHeight = 40;
		}
		int consoleHeight = min / 4;
		int topRightWidth = screenWidth / 5;
		int iconHeight = Constants.iconHeight * topRightWidth / Constants.iconWidth;
		int topRightHeight = 0;
		if ((engineSwitchButton != null) && (engineSwitchButton.getVisibility() == View.VISIBLE)) {
			topRightHeight += iconHeight;
		}
		if ((downloadStreamingButton != null) && (downloadStreamingButton.getVisibility() == View.VISIBLE)) {
			topRightHeight += iconHeight;
		}
		if ((audioStreamPanel != null) && (audioStreamPanel.getVisibility() == View.VISIBLE)) {
			topRightHeight += iconHeight;
		}
		if ((subtitlePanel != null) && (subtitlePanel.getVisibility() == View.VISIBLE)) {
			topRightHeight += iconHeight;
		}
		if ((viHomeButton != null) && (viHomeButton.getVisibility() == View.VISIBLE)) {
			topRightHeight += iconHeight;
		}
		topRightPopup.showAtLocation(videoView, Gravity.TOP | Gravity.RIGHT, 0, topHeight);
		topRightPopup.update(0, topHeight, topRightWidth, topRightHeight);
		Logger.info(TAG, "showConsoleBar() / popTopRightBar = " + topRightWidth + "x" + topRightHeight
				+ " at top right");
		if (screenWidth > screenHeight) {
			batteryTimePopup.showAtLocation(videoView, Gravity.TOP | Gravity.LEFT, 0, 0);
			batteryTimePopup.update(0, 0, screenWidth, topHeight);
			Logger.info(TAG, "showConsoleBar() / popBatteryTime = " + screenWidth + "x" + topHeight + " at top");
			controlPopup.showAtLocation(videoView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
			controlPopup.update(0, 0, screenWidth, consoleHeight);
			Logger.info(TAG, "showConsoleBar() / popConsoleBar = " + screenWidth + "x" + consoleHeight
					+ " at bottom");
		} else {
			// In portrait, when the free area under the fitted video exceeds two bar heights, the
			// bar is lifted into it. For a 720x1280 screen and a 1280x720 video, the video is 405
			// high, 875 is free, and the offset is (875 - 360) / 4 = 128.
			int videoW = videoView.getVideoSourceWidth();
			int videoH = videoView.getVideoSourceHeight();
			int videoHeight = screenHeight;
			if ((videoH > 0) && (videoW > 0) && (screenHeight * videoW > screenWidth * videoH)) {
				videoHeight = screenWidth * videoH / videoW;
			}
			batteryTimePopup.showAtLocation(videoView, Gravity.TOP | Gravity.LEFT, 0, 0);
			batteryTimePopup.update(0, 0, screenWidth, topHeight);
			Logger.info(TAG, "showConsoleBar() / popBatteryTime = " + screenWidth + "x" + topHeight + " at top");
			Logger.info(TAG, "showConsoleBar() / vs_height = " + videoHeight);
			if (consoleHeight * 2 < screenHeight - videoHeight) {
				// place the bar in the free area below the video
				int offset = (screenHeight - videoHeight - consoleHeight * 2) / 4;
				controlPopup.showAtLocation(videoView, Gravity.BOTTOM | Gravity.LEFT, 0, offset);
				controlPopup.update(0, offset, screenWidth, consoleHeight);
				Logger.info(TAG, "showConsoleBar() / popConsoleBar = " + screenWidth + "x" + consoleHeight
						+ " near bottom");
			} else {
				controlPopup.showAtLocation(videoView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
				controlPopup.update(0, 0, screenWidth, consoleHeight);
				Logger.info(TAG, "showConsoleBar() / popConsoleBar = " + screenWidth + "x" + consoleHeight
						+ " at bottom");
			}
		}
	}

	/**
	 * Picks the start prompt by pure audio and isBtv. A resumed on-demand item always shows the
	 * resume text; the other texts appear only when debug logging is on.
	 */
	static void promptProgramType(ConsoleActivity activity) {
		if ((activity.videoView != null) && activity.videoView.isPrepared()) {
			if (activity.videoView.isPureAudio()) {
				if (activity.videoView.isBtv()) {
					Logger.info(TAG, "live_andio");
					activity.showDebugPrompt(activity.getString(R.string.tp_console_prompt_live_andio));
				} else {
					Logger.info(TAG, "andio_on_demand: " + ApiUrls.resumePlaying + ", "
							+ (playingMediaModel != null));
					if (ApiUrls.resumePlaying && (playingMediaModel != null)) {
						activity.showPrompt(activity.getString(R.string.tp_console_prompt_Resume_playing));
					} else {
						activity.showDebugPrompt(activity.getString(R.string.tp_console_prompt_andio_on_demand));
					}
				}
			} else if (activity.videoView.isBtv()) {
				Logger.info(TAG, "live_video");
				activity.showDebugPrompt(activity.getString(R.string.tp_console_prompt_live_video));
			} else {
				Logger.info(TAG, "video_on_demand: " + ApiUrls.resumePlaying + ", "
						+ (playingMediaModel != null));
				if (ApiUrls.resumePlaying && (playingMediaModel != null)) {
					activity.showPrompt(activity.getString(R.string.tp_console_prompt_Resume_playing));
				} else {
					activity.showDebugPrompt(activity.getString(R.string.tp_console_prompt_video_on_demand));
				}
			}
		} else {
			Logger.info(TAG, "not ready yet");
		}
	}

	/**
	 * Ignored until the video view and the prompt exist.
	 */
	private void setPromptPinned(boolean pinned) {
		if ((videoView == null) || (promptText == null)) {
			return;
		}
		promptPinned = pinned;
	}

	/**
	 * Lists the files in the video's folder that SubtitleFilter accepts for the name without its
	 * last extension: "/sd/movie.mkv" gives base "movie". A dot at position 0 is kept, so ".mkv"
	 * stays whole. Returns null rather than an empty array when nothing is found or a path is
	 * invalid; the order is whatever File.list returns.
	 */
	private static File[] detectSubtitles(String videoPath) {
		if (videoPath == null || videoPath.length() == 0) {
			Logger.warn(TAG, "detectAllSubtitlesWithSimilarName()/invalid param: " + videoPath);
			return null;
		}

		File videoFile = new File(videoPath);
		if (!videoFile.exists() || !videoFile.isFile()) {
			Logger.warn(TAG, "detectAllSubtitlesWithSimilarName()/video file not exists: " + videoPath);
			return null;
		}
		File videoFolder = videoFile.getParentFile();
		if ((videoFolder == null) || !videoFolder.exists() || !videoFolder.isDirectory()) {
			Logger.warn(TAG, "detectAllSubtitlesWithSimilarName()/parent not exists: " + videoPath);
			return null;
		}
		String videoFilename = videoFile.getName();
		int pos = videoFilename.lastIndexOf('.');
		if (pos > 0) {
			videoFilename = videoFilename.substring(0, pos);
		}
		Logger.verbose(TAG, "detectAllSubtitlesWithSimilarName()/" + videoFolder.getAbsolutePath() + ", " + videoFilename);

		String names[] = videoFolder.list(new SubtitleFilter(videoFilename));
		if ((names == null) || (names.length == 0)) {
			Logger.verbose(TAG, "detectAllSubtitlesWithSimilarName()/no found");
			return null;
		}

		File files[] = new File[names.length];
		Logger.verbose(TAG, "detectAllSubtitlesWithSimilarName()/total: " + files.length);
		int index = 0;
		for (String name : names) {
			Logger.verbose(TAG, "detectAllSubtitlesWithSimilarName()/found: " + name);
			files[index++] = new File(videoFolder, name);
		}
		return files;
	}

	static void resetPlaybackState() {
		playedPosition = 0;
		lastSavedPosition = 0;
		lastErrorCode = -1;
		lastStatusCode = -1;
		startTimeMs = 0;
		pauseTimeMs = 0;
		lastAction = -1;
	}

	/**
	 * Same timer pattern as showConsoleBar, with message 1014. The info popup sits under a top bar
	 * of min(width, height) / 12 without the 40 px cap, is a fifth narrower than the screen and is
	 * three bar heights tall: on 1280x720 it is 1024x180 at y 60.
	 */
	final void showMediaInfo(int delay) {
		removeMessage(1014);
		if (delay > 0) {
			sendDelayedMessage(1014, delay);
		}

		if ((videoView == null) || !videoView.isShown()) {
			return;
		}

		if (mediaInfoPopup == null) {
			return;
		}

		Logger.info(TAG, new StringBuilder().append("showMediaInfo() / screen WxH = ")
				.append(screenWidth).append("x").append(screenHeight)
				.toString());

		int topBarHeight = Math.min(screenWidth, screenHeight) / 12;
		int margin = screenWidth / 5;

		mediaInfoPopup.showAtLocation(videoView, Gravity.LEFT | Gravity.TOP, 0, topBarHeight);
		mediaInfoPopup.update(0, topBarHeight, screenWidth - margin, topBarHeight * 3);
	}

	/**
	 * Cycles to the next mode and wraps from SCREEN_16_10 to SCREEN_FILL; the mode argument is
	 * only logged. A screenMode outside the range is left as it is and only reapplied.
	 */
	static void adjustScreenSize(ConsoleActivity activity, int mode) {
		if (activity.videoView != null) {
			Logger.verbose(TAG, "adjustScreenSize(" + mode + ")...video:WxH = "
					+ activity.videoView.getVideoSourceWidth() + "x"
					+ activity.videoView.getVideoSourceHeight() + "; screen:WxH = "
					+ screenWidth + "x" + screenHeight);
			if ((screenMode >= SCREEN_FILL) && (screenMode <= SCREEN_16_10)) {
				if (++screenMode > SCREEN_16_10) {
					screenMode = SCREEN_FILL;
				}
				activity.setScreenButton(screenMode);
				activity.promptScreenFlag(screenMode);
				Logger.info(TAG, "adjustScreenSize()/screen_flag=" + screenMode);
			}
			if (!activity.videoView.isPureAudio()) {
				activity.setScreenSize(screenMode);
			} else {
				activity.videoView.setVideoScale(-1, -1);
			}
		}
	}

	static String getMemoryStat() {
		Runtime runtime = Runtime.getRuntime();
		return "MEM STAT: " + FileInfoUtil.formatSize(runtime.freeMemory())
				+ "/" + FileInfoUtil.formatSize(runtime.totalMemory());
	}

	/**
	 * Clamps to 0..maxVolume. Flags 0 changes the stream without showing the system volume UI.
	 */
	final void setVolume(int value) {
		if (audioManager == null) {
			return;
		}

		int volume = Math.max(0, Math.min(value, maxVolume));
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	/**
	 * The guard checks screenMode, not size. A size that matches no case, SCREEN_KEEP_ASPECT
	 * included, gets the keep-aspect icon.
	 */
	final void setScreenButton(int size) {
		Logger.verbose(TAG, new StringBuilder().append("setScreenBtn(")
				.append(size).append(")").toString());
		if ((videoView == null) || (screenButton == null)) {
			return;
		}

		if ((screenMode < SCREEN_FILL) || (screenMode > SCREEN_16_10)) {
			return;
		}

		int icon = R.drawable.tp_btn_screen_keep_aspect;
		switch (size) {
		case SCREEN_FILL:
			icon = R.drawable.tp_btn_screen_fill;
			break;
		case SCREEN_ORIGINAL_SIZE:
			icon = R.drawable.tp_btn_screen_original_size;
			break;
		case SCREEN_4_3:
			icon = R.drawable.tp_btn_screen_4_3;
			break;
		case SCREEN_16_9:
			icon = R.drawable.tp_btn_screen_16_9;
			break;
		case SCREEN_16_10:
			icon = R.drawable.tp_btn_screen_16_10;
			break;
		default:
			break;
		}

		screenButton.setImageResource(icon);
		Logger.verbose(TAG, new StringBuilder().append("setScreenBtn(")
				.append(size).append(") OK ").toString());
	}

	/**
	 * Names the mode only in landscape and only for a picture, never for pure audio. Like
	 * setScreenButton, it tests screenMode rather than size for validity.
	 */
	final void promptScreenFlag(int size) {
		Logger.verbose(TAG, new StringBuilder().append("promptScreenFlag(")
				.append(size).append(")").toString());
		if (videoView == null) {
			return;
		}
		if ((screenMode < SCREEN_FILL) || (screenMode > SCREEN_16_10)) {
			return;
		}

		if (videoView.isPureAudio()) {
			return;
		}

		if (screenWidth <= screenHeight) {
			return;
		}

		String text = "";
		switch (size) {
		case SCREEN_FILL:
			text = getString(R.string.tp_console_prompt_fill_screen);
			break;
		case SCREEN_ORIGINAL_SIZE:
			text = getString(R.string.tp_console_prompt_original_size);
			break;
		case SCREEN_KEEP_ASPECT:
			text = getString(R.string.tp_console_prompt_keep_aspect_ratio);
			break;
		case SCREEN_4_3:
			text = getString(R.string.tp_console_prompt_ratio_4_3);
			break;
		case SCREEN_16_9:
			text = getString(R.string.tp_console_prompt_ratio_16_9);
			break;
		case SCREEN_16_10:
			text = getString(R.string.tp_console_prompt_ratio_16_10);
			break;
		default:
			break;
		}

		showPrompt(text);
		Logger.verbose(TAG, new StringBuilder().append("promptScreenFlag(")
				.append(size).append("): ").append(text).toString());
	}

	/**
	 * Pixel area that mode size would give on the current screen, used only to compare modes.
	 * Height leaves out 10 px, which setScreenSize does not. Portrait and keep-aspect fit the
	 * source aspect, e.g. 640x480 on 1280x720 gives 947x710. With no video size yet, the full
	 * screen area is returned.
	 */
	private long screenArea(int size) {
		if (videoView == null) {
			return 0;
		}

		int videoW = videoView.getVideoSourceWidth();
		int videoH = videoView.getVideoSourceHeight();
		Logger.verbose(TAG, new StringBuilder().append("screenArea(")
				.append(size).append(")...").append("video:WxH = ")
				.append(videoW).append("x").append(videoH).append("; ")
				.append("screen:WxH = ").append(screenWidth).append("x")
				.append(screenHeight).toString());
		int width = screenWidth;
		int height = screenHeight - 10;
		long area;
		if ((videoW > 0) && (videoH > 0)) {
			if ((screenWidth >= screenHeight) && (SCREEN_KEEP_ASPECT != size)) {
				if (SCREEN_4_3 == size) {
					if (height * 4 > width * 3) {
						height = Math.round(width * 3.0F / 4.0F);
					} else {
						width = Math.round(height * 4.0F / 3.0F);
					}
				} else if (SCREEN_16_9 == size) {
					if (height * 16 > width * 9) {
						height = Math.round(width * 9.0F / 16.0F);
					} else {
						width = Math.round(height * 16.0F / 9.0F);
					}
				} else if (SCREEN_16_10 == size) {
					if (height * 16 > width * 10) {
						height = Math.round(width * 10.0F / 16.0F);
					} else {
						width = Math.round(height * 16.0F / 10.0F);
					}
				} else if (SCREEN_ORIGINAL_SIZE == size) {
					height = videoH;
					width = videoW;
				}
			} else if (videoW * height > width * videoH) {
				height = Math.round((float) width * videoH / videoW);
			} else {
				width = Math.round((float) height * videoW / videoH);
			}
			area = height * width;
		} else {
			area = screenWidth * screenHeight;
		}
		Logger.debug(TAG, new StringBuilder().append("screenArea(")
				.append(size).append(")=").append(area).toString());
		return area;
	}

	static void clearSeekableSuspended() {
		seekableSuspended = false;
	}

	static void clearFromOuterApp() {
		fromOuterApp = false;
	}

	/**
	 * Each receiver is unregistered only if it was registered, then nulled, so finish and
	 * onDestroy can both call this without a second unregister.
	 */
	private void unregisterReceivers() {
		if ((batteryReceiver != null) && batteryReceiverRegistered) {
			unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
			batteryReceiverRegistered = false;
		}
		if ((screenReceiver != null) && screenReceiverRegistered) {
			unregisterReceiver(screenReceiver);
			screenReceiver = null;
			screenReceiverRegistered = false;
		}
		if ((answerReceiver != null) && answerReceiverRegistered) {
			unregisterReceiver(answerReceiver);
			answerReceiver = null;
			answerReceiverRegistered = false;
		}
		if ((browserSeekReceiver != null) && browserReceiverRegistered) {
			unregisterReceiver(browserSeekReceiver);
			browserSeekReceiver = null;
			browserReceiverRegistered = false;
		}
		if ((downloadReceiver != null) && downloadReceiverRegistered) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
			downloadReceiverRegistered = false;
		}
	}

	/**
	 * Must run after setContentView, since it looks up views in the new layout. It builds the four
	 * popups from freshly inflated layouts, wires listeners, applies a known battery level and
	 * sets the lock icon from lockMode. The ViHome button starts hidden and without a listener.
	 * Rewind and forward react to touch and long press rather than clicks. Subtitles show only for
	 * local files with found subtitles, and the download button only for network sources.
	 */
	private void initViews() {
		LayoutInflater inflater = getLayoutInflater();

		loadingLayout = (RelativeLayout) findViewById(R.id.loading);
		loadingText = (TextView) findViewById(R.id.loading_txt);
		updateLoadingIndicator();

		videoView = (VideoView) findViewById(R.id.myvideo);
		promptText = (TextView) findViewById(R.id.prompt);

		controlBarLayout = (LinearLayout) inflater.inflate(
				R.layout.tp_consolebar, null);
		startTimeText = (TextView) controlBarLayout
				.findViewById(R.id.start_time);
		endTimeText = (TextView) controlBarLayout.findViewById(R.id.end_time);
		speedBar = (SeekBar) controlBarLayout.findViewById(R.id.speed_bar);
		screenButton = (ImageView) controlBarLayout.findViewById(R.id.screen);
		rewindButton = (ImageView) controlBarLayout.findViewById(R.id.rewind);
		playButton = (ImageView) controlBarLayout.findViewById(R.id.play);
		forwardButton = (ImageView) controlBarLayout.findViewById(R.id.forward);
		screenLockButton = (ImageView) controlBarLayout
				.findViewById(R.id.screen_lock);
		controlPopup = new PopupWindow(controlBarLayout);
		controlPopup.setAnimationStyle(R.style.tp_animation_popup);

		topRightBar = (LinearLayout) inflater.inflate(
				R.layout.tp_top_right_bar, null);
		engineSwitchButton = (ImageView) topRightBar
				.findViewById(R.id.eninge_switch);
		downloadStreamingButton = (ImageView) topRightBar
				.findViewById(R.id.download_streaming);
		viHomeButton = (ImageView) topRightBar.findViewById(R.id.flingscreen);
		audioStreamPanel = (FrameLayout) topRightBar
				.findViewById(R.id.audio_stream_panel);
		audioStreamButton = (ImageView) topRightBar
				.findViewById(R.id.audio_stream);
		audioStreamCurrent = (TextView) topRightBar
				.findViewById(R.id.audio_stream_current);
		audioStreamTotal = (TextView) topRightBar
				.findViewById(R.id.audio_stream_total);
		subtitlePanel = (FrameLayout) topRightBar
				.findViewById(R.id.subtitle_panel);
		subtitleButton = (ImageView) topRightBar.findViewById(R.id.subtitle);
		subtitleCurrent = (TextView) topRightBar
				.findViewById(R.id.subtitle_current);
		subtitleTotal = (TextView) topRightBar.findViewById(R.id.subtitle_total);
		topRightPopup = new PopupWindow(topRightBar);
		topRightPopup.setAnimationStyle(R.style.tp_animation_drop);


		batteryTimeLayout = (RelativeLayout) inflater.inflate(
				R.layout.tp_battery_time, null);
		batteryText = (TextView) batteryTimeLayout
				.findViewById(R.id.battery);
		if ((batteryText != null) && (-1 != batteryLevel)) {
			Logger.info(TAG, new StringBuilder().append("set battery: ")
					.append(batteryLevel).append("%").toString());
			setBatteryLevel(batteryLevel);
		}
		systemTimeText = (TextView) batteryTimeLayout
				.findViewById(R.id.systerm_time);
		displayUriText = (TextView) batteryTimeLayout
				.findViewById(R.id.display_uri);
		batteryTimePopup = new PopupWindow(batteryTimeLayout);
		batteryTimePopup.setAnimationStyle(R.style.tp_animation_drop);


		mediaInfoLayout = (LinearLayout) inflater.inflate(
				R.layout.tp_media_info, null);
		mediaInfoUrlText = (TextView) mediaInfoLayout
				.findViewById(R.id.media_info_url);
		videoInfoText = (TextView) mediaInfoLayout
				.findViewById(R.id.media_info_video);
		audioInfoText = (TextView) mediaInfoLayout
				.findViewById(R.id.media_info_audio);
		othersInfoText = (TextView) mediaInfoLayout
				.findViewById(R.id.media_info_others);
		fpsInfoText = (TextView) mediaInfoLayout.findViewById(R.id.media_info_fps);
		downloadInfoText = (TextView) mediaInfoLayout
				.findViewById(R.id.media_info_download);
		mediaInfoPopup = new PopupWindow(mediaInfoLayout);
		mediaInfoPopup.setAnimationStyle(R.style.tp_animation_drop);

		audioBackground = (ImageView) findViewById(R.id.audio_bg);
		videoView.setActionListener(new OnPausePlayListener(this));
		playButton.setOnClickListener(new PlayButtonListener(this));
		speedBar.setOnSeekBarChangeListener(new ConsoleSeekBarListener(this));
		screenButton.setOnClickListener(new ScreenButtonListener(this));

		viHomeButton.setVisibility(View.GONE);
		viHomeButton.setOnClickListener(null);
		ConsoleTouchListener touchListener = new ConsoleTouchListener(this);

		rewindButton.setOnClickListener(null);
		rewindButton.setOnLongClickListener(touchListener);
		rewindButton.setOnTouchListener(touchListener);

		forwardButton.setOnClickListener(null);
		forwardButton.setOnLongClickListener(touchListener);
		forwardButton.setOnTouchListener(touchListener);

		switch (lockMode) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			screenLocked = true;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			screenLocked = true;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
			screenLocked = false;
			break;
		default:
			screenLocked = false;
		}
		screenLockButton
				.setImageResource(screenLocked ? R.drawable.tp_btn_screen_lock
						: R.drawable.tp_btn_screen_unlock);
		screenLockButton.setOnClickListener(new ScreenLockListener(this));
		engineSwitchButton.setOnClickListener(new EngineSwitchListener(this));
		if (!ApiUrls.isFromNet && (subtitleFiles != null)
				&& (subtitleFiles.length > 0)) {
			subtitlePanel.setVisibility(View.VISIBLE);
			subtitleButton.setOnClickListener(new SubtitleButtonListener(this));
		} else {
			subtitlePanel.setVisibility(View.GONE);
		}

		boolean isFromNet = ApiUrls.isFromNet;
		if (downloadStreamingButton != null) {
			if (isFromNet) {
				downloadStreamingButton.setVisibility(View.VISIBLE);
				downloadStreamingButton
						.setOnClickListener(new DownloadStreamingListener(this));
			} else {
				downloadStreamingButton.setVisibility(View.GONE);
			}
		}

		gestureDetector = new GestureDetector(new GestureListener(this));

		videoView.setTPlayerListener(null);
	}

	/**
	 * Loads the "volume_screen" preferences with defaults 50, 70, SCREEN_KEEP_ASPECT and true,
	 * clamping each. Shown subtitles set subtitleIndex to 0; hidden ones leave it unchanged.
	 * Brightness applies at once, while volume ramps up only for a prepared video and is otherwise
	 * set to 0.
	 */
	private void restoreScreenSettings() {
		Logger.info(TAG, "restoreScreenSettings()...");

		SharedPreferences settings = getSharedPreferences("volume_screen",
				Context.MODE_PRIVATE);
		volumePercent = settings.getInt("volume", 50);
		if (volumePercent < 0) {
			volumePercent = 0;
		} else if (volumePercent > 100) {
			volumePercent = 100;
		}

		brightnessPercent = settings.getInt("brightness_size", 70);
		if (brightnessPercent < 10) {
			brightnessPercent = 10;
		} else if (brightnessPercent > 100) {
			brightnessPercent = 100;
		}

		screenMode = settings.getInt("screen_size", SCREEN_KEEP_ASPECT);
		if ((screenMode < SCREEN_FILL) || (screenMode > SCREEN_16_10)) {
			screenMode = SCREEN_KEEP_ASPECT;
		}
		setScreenButton(screenMode);

		subtitleShown = settings.getBoolean("is_subtitle_shown", true);
		if (subtitleShown) {
			subtitleIndex = 0;
		}

		setScreenBrightness(brightnessPercent / 100f);
		if ((videoView != null) && videoView.isPrepared()) {
			animateVolumeToSaved();
		} else {
			setVolume(0);
		}

		Logger.info(TAG, new StringBuilder().append("restoreScreenSettings()...")
				.append("vol: ").append(volumePercent).append(", ").append("lim: ")
				.append(brightnessPercent).append(", ").append("screen: ")
				.append(screenMode).append(", ").append("subtitle: ")
				.append(subtitleShown).toString());
	}

	// ramps volume and brightness up to the saved levels over about one second
	final void animateVolumeToSaved() {
		// Volume climbs from 0 to the saved level one step per message over 1000 ms, while
		// brightness moves by an integer step from the current window value. With volumePercent 50
		// and maxVolume 15 the level is 8, so nine 1024 messages go out 125 ms apart with arg1
		// 0..8. Brightness 40 heading for 70 steps by 3 and ends at 64, not 70. A saved level of 0
		// posts nothing.
		int savedVolumeLevel = Math.round((float) volumePercent * maxVolume / 100);
		int savedBrightLevel = brightnessPercent;
		int currentBrightLevel = Math.round(getWindow().getAttributes().screenBrightness * 100);
		currentBrightLevel = Math.max(10, Math.min(currentBrightLevel, 100));
		if (savedVolumeLevel <= 0) {
			return;
		}
		int duration = 1000;
		int step = duration / savedVolumeLevel;
		int delay = 0;
		int brightStep = 0;
		if (currentBrightLevel != savedBrightLevel) {
			brightStep = (savedBrightLevel - currentBrightLevel) / savedVolumeLevel;
		}
		Message message;
		for (int i = 0; i <= savedVolumeLevel; i++) {
			if (messageHandler != null) {
				message = messageHandler.obtainMessage();
				message.what = 1024;
				message.arg1 = Math.max(0, Math.min(i, maxVolume));
				message.arg2 = Math.max(0, Math.min(currentBrightLevel, 100));
				messageHandler.sendMessageDelayed(message, delay);
			}
			delay += step;
			currentBrightLevel += brightStep;
		}
	}

	/**
	 * Uses the same keys that restoreScreenSettings reads. commit writes synchronously before
	 * returning.
	 */
	final void saveScreenSettings() {
		Logger.info(TAG, new StringBuilder().append("saveScreenSettings()...")
				.append("vol: ").append(volumePercent).append(", ").append("lim: ")
				.append(brightnessPercent).append(", ").append("screen: ")
				.append(screenMode).append(", ").append("subtitle: ")
				.append(subtitleShown).toString());

		SharedPreferences settings = getSharedPreferences("volume_screen",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("volume", volumePercent);
		editor.putInt("brightness_size", brightnessPercent);
		editor.putInt("screen_size", screenMode);
		editor.putBoolean("is_subtitle_shown", subtitleShown);
		editor.commit();
	}

	/**
	 * Posted without delay. A pending 1091 is removed first, so only one is queued.
	 */
	@Override
	public final void onViHomeDetected() {
		removeMessage(1091);
		if (messageHandler != null) {
			messageHandler.sendEmptyMessage(1091);
		}
	}

	/**
	 * 1 selects the hardware icon; any other value selects the software one.
	 */
	public final void setEngineButton(int engine) {
		if (engineSwitchButton != null) {
			if (engine == 1) {
				engineSwitchButton.setImageResource(R.xml.tp_btn_engine_hw);
				Logger.info(TAG, "enginSwitchBtn = HW");
			} else {
				engineSwitchButton.setImageResource(R.xml.tp_btn_engine_sw);
				Logger.info(TAG, "enginSwitchBtn = SW");
			}
		}
	}

	/**
	 * Shows download state for network items only. Type 1 shows the percent, or "..." at 0, and
	 * types 2 to 5 show fixed texts. Any other type, a negative value or a local item clears the
	 * text.
	 */
	public final void setDownloadStatus(int type, int progress) {
		if (downloadInfoText == null) {
			return;
		}

		String info = null;
		if (ApiUrls.isFromNet && (progress >= 0) && (type >= 0)) {
			String prompt = "";
			switch (type) {
			case 1:
				if (progress > 0) {
					prompt = "" + progress + "%";
				} else {
					prompt = "...";
				}
				break;
			case 2:
				prompt = App.context
						.getString(R.string.tp_console_prompt_download_success);
				break;
			case 3:
				prompt = App.context
						.getString(R.string.tp_console_prompt_download_wait);
				break;
			case 4:
				prompt = App.context
						.getString(R.string.tp_console_prompt_download_pause);
				break;
			case 5:
				prompt = App.context
						.getString(R.string.tp_console_prompt_download_fail);
				break;
			default:
				break;
			}

			if ((prompt != null) && (prompt.length() > 0) && (type != 0)) {
				info = App.context.getString(
						R.string.tp_console_prompt_download, prompt);
			}
		}

		if (info != null) {
			downloadInfoText.setText(info);
		} else {
			downloadInfoText.setText("");
		}
	}

	/**
	 * Remote position updates reach the UI thread as message 1094, with the position boxed as a
	 * Long.
	 */
	@Override
	public final void onProcessUpdate(long position) {
		Logger.verbose(TAG, "(^@^)------>onProcessUpdate(): " + position + "ms");

		if (!isLocalSource() && (messageHandler != null)) {
			messageHandler.sendMessage(Message.obtain(messageHandler,
					1094, Long.valueOf(position)));
		}
	}

	/**
	 * Switches to a program inside the running activity. It repeats onCreate's setup without
	 * receivers, orientation or window feature, and ends with restoreScreenSettings. All pending
	 * messages are removed first, so none from the old program runs. The restart branch needs the
	 * caller to pass playingMediaModel itself; any other object, even an equal one, is copied and
	 * its subtitles rescanned.
	 */
	protected final void startProgram(MediaModel media) {
		clearAllMessages();

		ApiUrls.consoleActivity = this;
		ApiUrls.notificationShown = false;
		ApiUrls.consoleHandler = messageHandler;

		if (playingMediaModel != media) {
			Logger.verbose(TAG, "startProgram()...launch new program");
			playingMediaModel = new MediaModel(media);

			if (!ApiUrls.isFromNet && (playingMediaModel != null)
					&& (playingMediaModel.getPath() != null)) {
				subtitleFiles = detectSubtitles(playingMediaModel.getPath());
			}
		} else {
			Logger.verbose(TAG, "startProgram()...restart legacy program");
		}

		seekableSuspended = false;
		setUnseekableStopped(false);
		resetPlaybackState();
		gestureEnabled = false;
		playAttempts = 0;
		startTime = -1;
		lastGcTime = -1;
		readDisplayMetrics();

		is24HourFormat = isSystem24HourFormat();
		maxVolume = getMaxVolume();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Logger.debug(TAG, "startProgram() / add FLAG_KEEP_SCREEN_ON");

		// setContentView replaces the whole layout, so initViews must rebuild every view and popup
		// field.
		setContentView(R.layout.tp_console);

		initViews();

		Logger.info(TAG, "isFromNet: " + ApiUrls.isFromNet);
		if (ApiUrls.isFromNet) {
			HistoryBase.getNetworkHistory().setHandler(null);
			HistoryBase.getNetworkHistory().reload();
		} else if (ApiUrls.localHistoryEnabled) {
			HistoryBase.getLocalHistory().setHandler(null);
			HistoryBase.getLocalHistory().reload();
		}

		historyManager = HistoryManager.getInstance();

		if ((playingMediaModel != null) && (playingMediaModel.getPath() != null)) {
			String filePath = UriUtils.getFilePath(playingMediaModel.getPath());
			String mime = FileInfoUtil.getMimeType(filePath);
			if (mime != null && mime.startsWith("audio")) {
				setVideoInfo(null);
			}
		}

		// Same start sequence as onCreate: 1021 at 500 ms, then 1032 for network or 1031 for local
		// at 100 ms, and 1001 at 100 ms.
		sendDelayedMessage(1021, 500);

		sendDelayedMessage(ApiUrls.isFromNet ? 1032 : 1031, 100);

		sendDelayedMessage(1001, 100);

		restoreScreenSettings();
	}

	/**
	 * Only the latest status within 200 ms is delivered, since a pending 1093 is removed before
	 * reposting.
	 */
	@Override
	public final void onStatusUpdate(String status) {
		Logger.verbose(TAG, "(^@^)------>onStatusUpdate(): " + status);

		if (isLocalSource() || messageHandler == null) {
			return;
		}

		messageHandler.removeMessages(1093);
		messageHandler.sendMessageDelayed(Message.obtain(messageHandler,
				1093, status), 200);
	}

	public final void setAudioStreamHidden(boolean hidden) {
		if (audioStreamPanel != null) {
			if (hidden) {
				audioStreamPanel.setVisibility(View.GONE);
				Logger.info(TAG, "audioStreamLayout = GONE");
			} else {
				audioStreamPanel.setVisibility(View.VISIBLE);
				Logger.info(TAG, "audioStreamLayout = VISIBLE");
			}
		}
	}

	/**
	 * Decoded with the platform default charset, which on Android is UTF-8.
	 */
	@Override
	public final void onErrorEventUTF8(byte[] message) {
		Logger.verbose(TAG, "onErrorEventUTF8(): " + message);

		if (isLocalSource()) {
			return;
		}
		String decoded = new String(message);

		if (messageHandler == null) {
			return;
		}
		messageHandler.sendMessage(Message.obtain(messageHandler,
				1095, decoded));
	}

	/**
	 * The index is 0-based: index 0 of three files shows "1" over "/3". An index out of range
	 * shows the hidden icon, no current number and the bare total. Without subtitles both texts
	 * are cleared.
	 */
	public final void updateSubtitle(int index) {
		if ((subtitlePanel == null) || (subtitleFiles == null) || (subtitleFiles.length <= 0)) {
			subtitleCurrent.setText("");
			subtitleTotal.setText("");
			return;
		} else if ((index >= subtitleFiles.length) || (index < 0)) {
			subtitleButton.setImageResource(R.xml.tp_btn_subtitle_hide);
			Logger.info(TAG, "subtitle hide");
			subtitleCurrent.setText("");
			subtitleTotal.setText("" + subtitleFiles.length);
			showPrompt(getString(R.string.tp_console_prompt_hide_subtitle));
		} else {
			subtitleButton.setImageResource(R.xml.tp_btn_subtitle_show);
			Logger.info(TAG, "subtitle show");
			subtitleCurrent.setText("" + (index + 1));
			subtitleTotal.setText("/" + subtitleFiles.length);
			String prompt = getString(R.string.tp_console_prompt_show_subtitle)
					+ " " + (index + 1);
			showPrompt(prompt);
		}
	}

	/**
	 * Same display rules as updateSubtitle, applied to audio tracks with the count passed in. An
	 * out-of-range index only prompts and leaves the icon alone.
	 */
	public final void updateAudioStream(int index, int total) {

		if ((audioStreamPanel == null) || (total <= 0)) {
			audioStreamCurrent.setText("");
			audioStreamTotal.setText("");
		} else if ((index >= total) || (index < 0)) {
			Logger.info(TAG, "audioStream hide");
			audioStreamCurrent.setText("");
			audioStreamTotal.setText("" + total);
			showPrompt(getString(R.string.tp_console_prompt_audio_stream));
		} else {
			Logger.info(TAG, "audioStream show");
			audioStreamCurrent.setText("" + (index + 1));
			audioStreamTotal.setText("/" + total);
			String prompt = getString(R.string.tp_console_prompt_audio_stream)
					+ " " + (index + 1);
			showPrompt(prompt);
		}
	}

	/**
	 * The duration is boxed into obj and replaces any pending 1033.
	 */
	public final void notifyPrepared(long millis) {
		Message message = new Message();
		message.what = 1033;
		message.obj = millis;
		if (messageHandler != null) {
			Logger.info(TAG, "notifyPrepared(" + millis + ")");
			removeMessage(1033);
			messageHandler.sendMessage(message);
		}
	}

	public final void setDisplayUri(String text) {
		if (displayUriText == null) {
			return;
		}
		if (text != null) {
			displayUriText.setText(text);
		} else {
			displayUriText.setText("");
		}
	}

	public final void setSubtitleHidden(boolean hidden) {
		if ((subtitlePanel == null) || (subtitleFiles == null) || (subtitleFiles.length <= 0)) {
			return;
		}

		if (hidden) {
			subtitlePanel.setVisibility(View.GONE);
			Logger.info(TAG, "subtitleLayout = GONE");
		} else {
			subtitlePanel.setVisibility(View.VISIBLE);
			Logger.info(TAG, "subtitleLayout = VISIBLE");
		}
	}

	public final String getDisplayUri() {
		if (displayUriText != null) {
			return (String) displayUriText.getText();
		}
		return "";
	}

	/**
	 * Sizes the picture for the current screenMode; scale is only logged. Fill uses the whole
	 * screen, original uses the source size, and the ratio modes use the largest box of that
	 * ratio. Keep-aspect and every portrait case fit the source aspect. On 1280x720, 4:3 gives
	 * 960x720, and 16:9 gives 1280x720 because equal ratios take the width branch. An unknown
	 * source size passes -1, -1.
	 */
	public final void setScreenSize(int scale) {
		if (videoView == null) {
			return;
		}

		int videoW = videoView.getVideoSourceWidth();
		int videoH = videoView.getVideoSourceHeight();
		Logger.verbose(TAG, new StringBuilder().append("setScreenSize(")
				.append(scale).append(")...").append("video:WxH = ")
				.append(videoW).append("x").append(videoH).append("; ")
				.append("screen:WxH = ").append(screenWidth).append("x")
				.append(screenHeight).toString());

		int height = screenHeight;
		int width = screenWidth;

		if ((videoW > 0) && (videoH > 0)) {
			if ((screenWidth >= screenHeight) && (SCREEN_KEEP_ASPECT != screenMode)) {
				if (SCREEN_4_3 == screenMode) {
					if (height * 4 > width * 3) {
						height = Math.round(width * 3.0F / 4.0F);
					} else {
						width = Math.round(height * 4.0F / 3.0F);
					}
				} else if (SCREEN_16_9 == screenMode) {
					if (height * 16 > width * 9) {
						height = Math.round(width * 9.0F / 16.0F);
					} else {
						width = Math.round(height * 16.0F / 9.0F);
					}
				} else if (SCREEN_16_10 == screenMode) {
					if (height * 16 > width * 10) {
						height = Math.round(width * 10.0F / 16.0F);
					} else {
						width = Math.round(height * 16.0F / 10.0F);
					}
				} else if (SCREEN_ORIGINAL_SIZE == screenMode) {
					height = videoH;
					width = videoW;
				}
			} else if (videoW * height > width * videoH) {
				height = Math.round((float) width * videoH / videoW);
			} else {
				width = Math.round((float) height * videoW / videoH);
			}
			videoView.setVideoScale(width, height);
		} else {
			videoView.setVideoScale(-1, -1);
		}
	}

	/**
	 * Posts 1061 after delay, replacing a pending one.
	 */
	public final void notifyFinishOnError(long delay) {
		Logger.info(TAG, "notifyFinishOnError(" + delay + ")");
		removeMessage(1061);
		sendDelayedMessage(1061, delay);
	}

	public final void setOthersInfo(String msg) {
		if (othersInfoText == null) {
			return;
		}

		if (msg != null) {
			othersInfoText.setText(msg);
		} else {
			othersInfoText.setText("");
		}
	}

	/**
	 * Appends the ffmpeg error text indexed by extra. An extra outside the array returns false,
	 * with no dialog and no finish. A failure reading the array is logged and the generic text is
	 * kept. Network items add the site's display url. The finish is scheduled 5000 ms ahead before
	 * the dialog shows.
	 */
	public final boolean handleFfmpegPlayerOnError(int what, int extra) {
		Logger.error(TAG, new StringBuilder().append(
				"handleFfmpegPlayerOnError()/").append(what).append(", ")
				.append(extra).toString());
		String error = getString(R.string.tp_err_the_program_cant_be_played);

		try {
			String[] items = App.context.getResources()
					.getStringArray(R.array.tp_error_ffmpeg_player);
			if ((items != null) && (items.length > 0)) {
				if ((extra < 0) || (extra >= items.length)) {
					Logger.warn(TAG,
							new StringBuilder()
									.append("handleFfmpegPlayerOnError()/")
									.append("ignore error out of ffmpeg ")
									.append(what).append(", ").append(extra).toString());
					return false;
				}

				error += "\n";
				error += items[extra];
			}
		} catch (Exception e) {
			Logger.error(TAG, new StringBuilder().append(
					"handleFfmpegPlayerOnError()/").append(e.toString())
					.toString());
		}

		if (ApiUrls.isFromNet && (videoView != null)
				&& (videoView.mUri != null)) {
			Logger.debug(
					TAG,
					new StringBuilder()
							.append("handleFfmpegPlayerOnError()/")
							.append("URL: ").append(videoView.mUri).toString());

			String website = UriUtils.getDisplayUrl(videoView.mUri,
					ApiUrls.siteName);
			error += "\n";
			error += website;
		}

		notifyFinishOnError(5000);

		new AlertDialog.Builder(this).setMessage(error)
				.setPositiveButton(R.string.tp_dialog_ok, new OkClickListener(this))
				.show();
		return true;
	}

	/**
	 * Collects at most once per 60 s unless forced or running for the first time. abs keeps a
	 * clock moved backwards from blocking it. Returns whether it collected.
	 */
	final boolean runGc(boolean force) {
		long duration = Math.abs(System.currentTimeMillis() - lastGcTime);
		if (force || (-1 == lastGcTime) || (duration > 60000)) {
			Logger.info(TAG, "gc(" + force + ")...");
			Runtime runtime = Runtime.getRuntime();
			long mem0 = runtime.freeMemory();
			VMRuntime.getRuntime().gcSoftReferences();
			System.gc();
			long mem1 = runtime.freeMemory();
			Logger.info(TAG, "gc " + FileInfoUtil.formatSize(mem1 - mem0) + ". "
							+ "MEM STAT: " + FileInfoUtil.formatSize(mem1)
							+ "/" + FileInfoUtil.formatSize(runtime.totalMemory()));
			lastGcTime = System.currentTimeMillis();
			return true;
		} else {
			return false;
		}
	}

	public final String getVideoInfo() {
		if (videoInfoText != null) {
			return (String) videoInfoText.getText();
		}
		return "";
	}

	/**
	 * Checks hasMessages first, and does nothing with the null handler left by finish.
	 */
	public final void removeMessage(int what) {
		if ((messageHandler == null) || !messageHandler.hasMessages(what)) {
			return;
		}
		try {
			messageHandler.removeMessages(what);
		} catch (Exception e) {
			Logger.error(TAG, e.toString());
		}
	}

	/**
	 * A null text hides the view instead of clearing it. startProgram and onCreate use this for
	 * audio files.
	 */
	public final void setVideoInfo(String msg) {
		if (videoInfoText == null) {
			return;
		}

		if (msg != null) {
			videoInfoText.setText(msg);
		} else {
			videoInfoText.setVisibility(View.GONE);
		}
	}

	/**
	 * Recovers from a player error by restarting, switching engines or giving up. Code 10000 asks
	 * for jni at position extra. Any other code resumes a seekable item 2000 ms after its last
	 * second, gives up when that passes the end, and restarts an unseekable item at 0. Native is
	 * kept only after 10 seconds of play on a site not preferring jni; otherwise jni is chosen. A
	 * negative position ends with a notice and a finish in 5000 ms.
	 */
	public final boolean handleMediaPlayerOnError(int what, int extra) {
		StringBuilder error = new StringBuilder().append(
				"handleMediaPlayerOnError()/");
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			error.append("Unspecified media player error. (").append(what)
					.append(", ").append(extra).append(")");
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			error.append("Media server died. (").append(what).append(", ")
					.append(extra).append(")");
			break;
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			error.append(
					"The video's container is not valid for progressive playback. (")
					.append(what).append(", ").append(extra).append(")");
			break;
		case 201:
			error.append("Unspecified media player info. (").append(what)
					.append(", ").append(extra).append(")");
			break;
		case 10000:
			error.append("E_TryFfmpegPlayer. (").append(what).append(", ")
					.append(extra).append(")");
			break;
		default:
			error.append("Undefined error. (").append(what).append(", ")
					.append(extra).append(")");
			break;
		}
		Logger.error(TAG, error.toString());

		Logger.debug(TAG, "handleMediaPlayerOnError()/saveScreenSettings");
		saveScreenSettings();

		if (videoView == null) {
			Logger.warn(TAG, "handleMediaPlayerOnError()/myVideo is null");
			return false;
		}

		videoView.stopPlayback();
		Logger.debug(TAG, "handleMediaPlayerOnError()/stopPlayback() OK");

		// Marks the error so that onPause posts no paused notification.
		ApiUrls.exceptionOccurred = true;

		long position;

		if (10000 == what) {
			if (NativeLibs.isJniUnavailable()) {
				position = -1;
			} else {
				ApiUrls.playerEngine = 2;
				ApiUrls.restartCount = 0;
				position = extra;
			}
		} else {
			String name = null;
			if ((playingMediaModel != null)
					&& (playingMediaModel.getPath() != null)) {
				name = playingMediaModel.getPath();
			}

			if (name == null) {
				position = -1;
			} else {
				// A last second of 30000 in 600000 resumes at 32000; a last second of 599000 gives
				// -1.
				if ((videoView != null) && videoView.canSeek()
						&& (videoView.getLastSecondPosition() >= 0)) {
					if ((videoView.getLastSecondPosition() + 2000) < videoView.getDuration()) {
						position = videoView.getLastSecondPosition() + 2000;
					} else {
						position = -1;
					}
				} else {
					position = 0;
				}

				if ((-1 != startTime)
						&& (Math.abs(System.currentTimeMillis() - startTime) >= 10000)
						&& (!UriUtils.isKnownSiteUrl(ApiUrls.siteName, name)
								|| !Device.prefersJniPlayer(ApiUrls.siteName))) {
					ApiUrls.playerEngine = 1;
				} else if (NativeLibs.isJniUnavailable()) {
					position = -1;
				} else {
					ApiUrls.playerEngine = 2;
				}
			}
		}

		if (position < 0) {
			ApiUrls.resumePlaying = false;
			PlayerNotifier.notifyPlayerError(this);
			notifyFinishOnError(5000);
		} else {
			// A positive position is saved to history and flagged for resume; 0 resets the model's
			// position.
			if (position > 0) {
				Logger.verbose(TAG, new StringBuilder()
						.append("handleMediaPlayerOnError()/")
						.append("save position = ").append(position)
						.append("/").append(videoView.getDuration()).toString());
				savePlayHistory(System.currentTimeMillis(), position, videoView.getDuration());
				ApiUrls.resumePlaying = true;
			} else {
				playingMediaModel.setPosition(0);
				ApiUrls.resumePlaying = false;
			}

			// restartCount counts across calls, so three errors restart via 1052. The fourth
			// re-enters with 10000, which resets the count to 0 and switches to jni, or gives up
			// when jni is unavailable.
			if (ApiUrls.restartCount++ < 3) {
				ApiUrls.videoRestoring = true;
				if (playingMediaModel != null) {
					playingMediaModel.setPosition(position);
				}
				// No restart message is posted while the engine is still initializing.
				if ((1 == ApiUrls.playerEngine) && videoView.isInitializing()) {
					Logger.warn(
							TAG,
							new StringBuilder()
									.append("handleMediaPlayerOnError()/")
									.append("Native engine is initializing, dont restart it repeatedly")
									.toString());
				} else if ((2 == ApiUrls.playerEngine) && videoView.isInitializing()) {
					Logger.warn(
							TAG,
							new StringBuilder()
									.append("handleMediaPlayerOnError()/")
									.append("Jni engine is initializing, dont restart it repeatedly")
									.toString());
				} else {
					Logger.warn(
							TAG,
							new StringBuilder()
									.append("handleMediaPlayerOnError()/")
									.append("send F_NotifyRestartStopedProgram to restart engine ")
									.append(ApiUrls.playerEngine).toString());
					sendDelayedMessage(1052, 500);
				}
			} else {
				handleMediaPlayerOnError(10000, (int) position);
			}
		}
		return true;
	}

	/**
	 * All keys are ignored until every view and audioManager exist, which also covers the time
	 * after onStop and dismissAllPopups. Volume keys move one level and keep volumePercent in
	 * step: 7 of 15 up gives 8 and 53%. The prompt shows even at a limit.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int action = event.getAction();

		boolean result = false;

		if ((videoView == null) || (controlPopup == null)
				|| (batteryTimePopup == null) || (topRightPopup == null)
				|| (mediaInfoPopup == null) || (playButton == null)
				|| (promptText == null) || (audioManager == null)) {
			Logger.warn(
					TAG,
					new StringBuilder()
							.append("Not ready, ignore dispatchKeyEvent (KeyCode = ")
							.append(keyCode).append(" Action = ").append(action)
							.append(")").toString());
			return result;
		}

		Logger.debug(TAG, new StringBuilder()
				.append("dispatchKeyEvent (KeyCode = ").append(keyCode)
				.append(" Action = ").append(action).append(")").toString());

		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				&& (action == KeyEvent.ACTION_DOWN)) {
			int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (cur < maxVolume) {
				cur++;
				Logger.debug(TAG, "setStreamVolume " + cur);
				setVolume(cur);
				volumePercent = Math.round(cur * 1.0f * 100 / maxVolume);
			}
			String text = getString(R.string.tp_console_prompt_volume, cur);
			showPrompt(text);
			result = true;
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				&& (action == KeyEvent.ACTION_DOWN)) {
			int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (cur > 0) {
				cur--;
				Logger.debug(TAG, "setStreamVolume " + cur);
				setVolume(cur);
				volumePercent = Math.round(cur * 1.0f * 100 / maxVolume);
			}
			String text = getString(R.string.tp_console_prompt_volume, cur);
			showPrompt(text);
			result = true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (action == KeyEvent.ACTION_UP)) {
			Logger.verbose(TAG, "dispatchKeyEvent: ignore KEYCODE_BACK/ACTION_UP");
			result = false;

		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (action == KeyEvent.ACTION_DOWN)) {
			Logger.verbose(TAG, "dispatchKeyEvent: KEYCODE_BACK/ACTION_DOWN");

			// Back first closes visible controls. Otherwise, in launched or running, it moves to
			// notify_quit and posts 1062 at once; later presses no longer match those states and
			// are only consumed.
			if (controlPopup.isShowing()) {
				hideControls(true);
				dismissMediaInfoPopup();
				result = true;
			} else if ((getStatus() == ActivityStatus.launched)
					|| (getStatus() == ActivityStatus.running)) {
				setStatus(ActivityStatus.notify_quit);
				Logger.info(TAG, "notifyFinishOnBackPressed(" + 0 + ")");
				removeMessage(1062);
				sendDelayedMessage(1062, 0);
				result = true;
			} else {
				result = true;
			}
		} else if ((keyCode == KeyEvent.KEYCODE_MENU) && (action == KeyEvent.ACTION_UP)) {
			// Menu toggles the bars and media info, both with 5000 ms timers. For a remote source
			// it returns before refreshing the play icon.
			if (controlPopup.isShowing()) {
				hideControls(true);
				dismissMediaInfoPopup();
			} else {
				showConsoleBar(5000);
				showMediaInfo(5000);

				if (!isLocalSource()) {
					return true;
				}
				playButton
						.setImageResource(videoView.isPlaying() ? R.drawable.tp_btn_pause
								: R.drawable.tp_btn_play);
			}
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Search is consumed and does nothing.
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_POWER) {
			// Power, call and end-call mark powerOrCallKeyPressed so onPause posts no notification.
			powerOrCallKeyPressed = true;
			result = super.dispatchKeyEvent(event);
		} else if ((keyCode == KeyEvent.KEYCODE_CALL)
				|| (keyCode == KeyEvent.KEYCODE_ENDCALL)) {
			powerOrCallKeyPressed = true;
			result = super.dispatchKeyEvent(event);
		} else {
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	public final String getAudioInfo() {
		if (audioInfoText != null) {
			return (String) audioInfoText.getText();
		}
		return "";
	}

	/**
	 * Decodes the resource as 16-bit RGB_565 with the purgeable and shareable options, keeping
	 * background memory low.
	 */
	final void setBackgroundBitmap(int resid) {
		if (audioBackground == null) {
			return;
		}

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		Bitmap b = BitmapFactory.decodeResource(getResources(), resid, opt);
		audioBackground.setImageBitmap(b);
	}

	public final void setAudioInfo(String info) {
		if (audioInfoText == null) {
			return;
		}

		if (info != null) {
			audioInfoText.setText(info);
		} else {
			audioInfoText.setVisibility(View.GONE);
		}
	}

	public final String getOthersInfo() {
		if (othersInfoText != null) {
			return (String) othersInfoText.getText();
		}
		return "";
	}

	/**
	 * Local paths are trimmed and shown relative via FileInfoUtil; network paths are shown whole.
	 * A null path is ignored.
	 */
	public final void setDisplayPath(String path) {
		if ((path == null) || (displayUriText == null)) {
			return;
		}

		if (!ApiUrls.isFromNet) {
			displayUriText.setText(FileInfoUtil.getRelativePath(path.trim()));
		} else {
			displayUriText.setText(path);
		}
	}

	/**
	 * Playback and popups are stopped first, then receivers and messages. messageHandler is nulled
	 * after the queue is cleared, so later sendDelayedMessage calls are ignored. Declared
	 * synchronized like savePlayHistory, so the two never interleave.
	 */
	@Override
	public synchronized void finish() {
		Logger.verbose(TAG, "finish()...");

		cancelNotification();
		Logger.info(TAG, "cancelNotificationVideoPause OK");

		if (videoView != null) {
			videoView.stopPlayback();
			Logger.info(TAG, "finish()/stopPlayback() OK");

			dismissAllPopups();
			Logger.info(TAG, "sdestoryPopWindow() OK");

			if (audioManager != null) {
				if (muteOnFinish) {
					audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
				}
				audioManager = null;
			}
		}

		unregisterReceivers();
		Logger.info(TAG, "finish()/unregisterReceivers() OK");

		clearAllMessages();
		Logger.info(TAG, "finish()/removeAllMessages() OK");

		messageHandler = null;

		PlayerNotifier.notifyPlayerEnded(this);
		Logger.info(TAG, "finish()/notifyPlayerEnded() OK");

		super.finish();
		Logger.info(TAG, "super.finish() OK");

		// Play time is reported only if startTime was set during this run.
		if (-1 != startTime) {
			IndexStatus.reportPlayDuration(Math.abs(System.currentTimeMillis() - startTime));
		}

		setStatus(ActivityStatus.shutdown);
	}

	public final String getFpsInfo() {
		if (fpsInfoText != null) {
			return (String) fpsInfoText.getText();
		}
		return "";
	}

	public final String getDownloadInfo() {
		if (downloadInfoText != null) {
			return (String) downloadInfoText.getText();
		}
		return "";
	}

	/**
	 * Shows render and stream rates only for values 1..40, padding single digits with a space. A
	 * render rate below the stream rate is raised by one, so 24 against 25 reads as 25/25. A
	 * render rate outside the range leaves the text unchanged.
	 */
	public final void updateFps() {
		if (fpsInfoText == null) {
			return;
		}
		long renderFps = Math.round(videoView.getCurrentFPS());
		long streamFps = Math.round(videoView.getStreamFPS());

		String stream = null;
		if ((streamFps > 0) && (streamFps <= 40)) {
			stream = (streamFps < 10 ? " " : "") + streamFps;
		}
		if ((renderFps > 0) && (renderFps <= 40)) {
			if (renderFps < streamFps) {
				renderFps = 1 + renderFps;
			}
			String render = (renderFps < 10 ? " " : "") + renderFps;
			String fps = " | " + App.context.getString(R.string.tp_console_prompt_fps, render) + "/" + stream;
			fpsInfoText.setText(fps);
		}
	}

	/**
	 * Landscape re-shows the bar only if it is already up, so its size follows the new screen.
	 * Portrait hides everything and calls showConsoleBar(-1), which cancels 1011 and shows the
	 * bars without a timer.
	 */
	public final void refreshConsoleBar() {
		if ((controlPopup == null) || (topRightPopup == null)
				|| (batteryTimePopup == null)) {
			return;
		}

		if (screenWidth > screenHeight) {
			if (controlPopup.isShowing()) {
				hideControls(false);
				showConsoleBar(5000);
			}
		} else { // hide all controls while turning portrait
			hideControls(true);
			showConsoleBar(-1);
		}
	}

	/**
	 * Acts only while the control bar shows: the info popup is redrawn with a 5000 ms timer in
	 * landscape, or with none in portrait.
	 */
	public final void refreshMediaInfo() {
		if (mediaInfoPopup != null && controlPopup != null
				&& controlPopup.isShowing()) {
			if (screenWidth > screenHeight) {
				dismissMediaInfoPopup();
				showMediaInfo(5000);
			} else {
				dismissMediaInfoPopup();
				showMediaInfo(-1);
			}
		}
	}

	/**
	 * Only re-registers this activity in ApiUrls.consoleActivity; the result is logged and not
	 * used.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ApiUrls.consoleActivity = this;
		Logger.verbose(TAG, "onActivityResult()requestCode = " + requestCode
				+ " resultCode = " + resultCode);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		Logger.verbose(TAG, "onConfigurationChanged()...");

		// Metrics come first because setScreenSize sizes from the new width and height.
		readDisplayMetrics();

		if (videoView != null) {
			Logger.verbose(TAG, "onConfigurationChanged()/null != myVideo");
			setScreenSize(screenMode);
			videoView.requestLayout();

			dismissMediaInfoPopup();
			hideControls(true);

			// Message 1015 follows 500 ms later, after the controls were hidden for the new
			// layout.
			sendDelayedMessage(1015, 500);
		}

		super.onConfigurationChanged(config);
	}

	/**
	 * Rejects a missing intent, a non-VIEW action, missing data or a failed parseData, each
	 * through notifyFinishOnInvoke. It then stops any playback left in VideoView's static audio
	 * thread and player, asks music playback to pause, runs the common start setup, locks
	 * orientation, builds views, registers receivers and posts the start messages.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.verbose(TAG, "onCreate()...");
		Intent intent = getIntent();
		if (intent == null) {
			Logger.warn(TAG, "onCreate()/getIntent() failed");
			notifyFinishOnInvoke();
			return;
		}

		String action = intent.getAction();
		if (!Intent.ACTION_VIEW.equals(action)) {
			Logger.warn(TAG, "onCreate()/invalid action: " + action);
			notifyFinishOnInvoke();
			return;
		}

		Uri data = intent.getData();
		if (data == null) {
			Logger.warn(TAG, "onCreate()/getData() failed");
			notifyFinishOnInvoke();
			return;
		}

		Bundle extras = intent.getExtras();
		MediaModel mediaModel;

		Logger.debug(TAG, "onCreate()/parseData(): " + data + ", " + extras);
		mediaModel = parseData(data, extras);
		if (mediaModel == null) {
			Logger.warn(TAG, "onCreate()/parseData() failed: " + data + ", " + extras);
			notifyFinishOnInvoke();
			return;
		}

		// Kept so that onPause can rebuild the intent for the notification.
		startUri = Uri.parse(data.toString());
		startExtras = extras != null ? new Bundle(extras) : null;
		Logger.debug(TAG, "onCreate()/parseData() OK: " + startUri + ", " + startExtras);

		intentMediaModel = mediaModel;

		VMRuntime.getRuntime().setMinimumHeapSize(10 * 1024 * 1024);
		Logger.warn(TAG,
				"onCreate()/setMinimumHeapSize to "
						+ FileInfoUtil.formatSize(10 * 1024 * 1024));

		setStatus(ActivityStatus.launched);

		// mAudioThread and mTPlayer are static on VideoView and can outlive an earlier activity,
		// so they are stopped here. join waits at most 3000 ms.
		if ((VideoView.mAudioThread != null) && VideoView.mAudioThread.isAlive()) {
			Logger.info(TAG, "cleanCurrentPlaying() / try mAudioThread.interrupt()");
			VideoView.mAudioThread.interrupt();
			try {
				VideoView.mAudioThread.join(3000);

				Logger.info(TAG, "cleanCurrentPlaying() / stopAudioThread() OK");
			} catch (InterruptedException e) {
				Logger.error(TAG, e.toString());
			}
		}
		VideoView.mAudioThread = null;

		Logger.verbose(TAG, "cleanCurrentPlaying() / try pause music");

		// Broadcasts the "pause" command on this action to any music player listening for it; the
		// 10 ms sleep follows the broadcast.
		Intent pauseIntent = new Intent("com.android.music.musicservicecommand");
		pauseIntent.putExtra("command", "pause");
		this.sendBroadcast(pauseIntent);
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}

		// mTPlayer is cleared in finally, even when stop throws IllegalStateException.
		if (VideoView.mTPlayer != null) {
			Logger.info(TAG, "cleanCurrentPlaying() / try mTPlayer.stop()");
			try {
				VideoView.mTPlayer.stop();

				Logger.info(TAG, "cleanCurrentPlaying() / mTPlayer stoped");
			} catch (IllegalStateException e) {
				Logger.warn(TAG, "cleanCurrentPlaying() / failed: " + e.toString());
			} finally {
				VideoView.mTPlayer = null;
			}
		}

		if (ApiUrls.newIntentArrival) {
			Logger.verbose(TAG, "onCreate() / FusionField.newIntentArrival");
			ApiUrls.newIntentArrival = false;
		}

		ApiUrls.consoleActivity = this;
		ApiUrls.notificationShown = false;
		ApiUrls.consoleHandler = messageHandler;

		playingMediaModel = new MediaModel(intentMediaModel);

		if (!ApiUrls.isFromNet && (playingMediaModel != null)
				&& (playingMediaModel.getPath() != null)) {
			subtitleFiles = detectSubtitles(playingMediaModel.getPath());
		}

		seekableSuspended = false;
		setUnseekableStopped(false);
		resetPlaybackState();
		gestureEnabled = false;
		playAttempts = 0;
		startTime = -1;
		lastGcTime = -1;
		readDisplayMetrics();

		is24HourFormat = isSystem24HourFormat();
		maxVolume = getMaxVolume();
		// requestWindowFeature must come before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Logger.debug(TAG, "onCreate() / add FLAG_KEEP_SCREEN_ON");

		// Locks the orientation the activity started in. lockMode below feeds screenLocked in
		// initViews.
		boolean portrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		int orientation = portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		setRequestedOrientation(orientation);
		Logger.debug(TAG, "forbidRotate()/setRequestedOrientation: " + orientation);

		lockMode = IndexStatus.orientationSetting;
		// On the devices Device reports here, with API 14 or above and a sensor setting, lockMode
		// keeps the current orientation instead.
		if ((Device.isMediaPadNotFhd() || Device.isMediaPad10Fhd())
				&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				&& (IndexStatus.orientationSetting == ActivityInfo.SCREEN_ORIENTATION_SENSOR)) {
			lockMode = portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			Logger.debug(TAG, "Keep MediaPad playing orientation as "
					+ IndexStatus.orientationSetting);
		}

		if (Device.isAscend() && (dolbyClient == null)) {
			dolbyClient = new DolbyMobileAudioEffectClient();
			dolbyClient.bindToRemoteRunningService(this);
			Logger.debug(TAG,
					"onCreate / bind Dolby Audio (HuaweiAscendSeries)");
		}

		setContentView(R.layout.tp_console);

		initViews();

		Logger.info(TAG, "isFromNet: " + ApiUrls.isFromNet);
		if (ApiUrls.isFromNet) {
			HistoryBase.getNetworkHistory().setHandler(null);
			HistoryBase.getNetworkHistory().reload();
			historyManager = HistoryManager.getInstance();
		} else {
			if (ApiUrls.localHistoryEnabled) {
				HistoryBase.getLocalHistory().setHandler(null);
				HistoryBase.getLocalHistory().reload();
			}
			historyManager = HistoryManager.getInstance();
			Logger.debug(TAG, "onCreate()/playing_mediamodel = "
					+ playingMediaModel);
		}

		if ((playingMediaModel != null) && (playingMediaModel.getPath() != null)) {
			String filePath = UriUtils.getFilePath(playingMediaModel.getPath());
			String mime = FileInfoUtil.getMimeType(filePath);
			if (mime != null && mime.startsWith("audio")) {
				setVideoInfo(null);
			}
		}

		// The flags let unregisterReceivers skip receivers that were never registered. That
		// method also nulls them, so this instance does not register them again.
		if ((batteryReceiver != null) && !batteryReceiverRegistered) {
			IntentFilter batteryFilter = new IntentFilter();
			batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(batteryReceiver, batteryFilter);
			batteryReceiverRegistered = true;
		}

		if ((screenReceiver != null) && !screenReceiverRegistered) {
			IntentFilter screenFilter = new IntentFilter();
			screenFilter.addAction(Intent.ACTION_SCREEN_ON);
			screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenReceiver, screenFilter);
			screenReceiverRegistered = true;
		}

		if ((answerReceiver != null) && !answerReceiverRegistered) {
			IntentFilter answerFilter = new IntentFilter();
			answerFilter.addAction(Intent.ACTION_ANSWER);
			registerReceiver(answerReceiver, answerFilter);
			answerReceiverRegistered = true;
		}

		IntentFilter browserFilter = new IntentFilter();
		browserFilter.addAction("browser.seek");
		browserFilter.addAction("browser.pause");
		registerReceiver(browserSeekReceiver, browserFilter);
		browserReceiverRegistered = true;

		if ((downloadReceiver != null) && !downloadReceiverRegistered) {
			IntentFilter downloadFilter = new IntentFilter();
			downloadFilter.addAction("DownloadService.report_summary");
			downloadFilter.addAction("DownloadService.answer_poll");
			registerReceiver(downloadReceiver, downloadFilter);
			downloadReceiverRegistered = true;
		}

		sendDelayedMessage(1021, 500);

		sendDelayedMessage(ApiUrls.isFromNet ? 1032 : 1031, 100);

		sendDelayedMessage(1001, 100);
	}

	/**
	 * Unregisters the receivers again in case the activity is destroyed without finish; the flags
	 * make a second call do nothing.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.verbose(TAG, "onDestroy()...");

		if (Device.isAscend() && (dolbyClient != null)) {
			dolbyClient.unBindFromRemoteRunningService(this);
			dolbyClient = null;
			Logger.debug(
					TAG,
					"onDestroy() / unBind Dolby Audio (HuaweiAscendSeries)");
		}
		unregisterReceivers();
	}

	@Override
	public void onLowMemory() {
		Logger.warn(TAG, "onLowMemory()...");

		super.onLowMemory();
	}

	/**
	 * Same checks as onCreate. The new item is started here only when status is launched;
	 * otherwise it is only stored, with newIntentArrival still set, for onResume to pick up.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.verbose(TAG, "onNewIntent()...");
		if (intent == null) {
			Logger.warn(TAG, "onNewIntent()/intent == null");
			notifyFinishOnInvoke();
			return;
		}

		String action = intent.getAction();
		if (!Intent.ACTION_VIEW.equals(action)) {
			Logger.warn(TAG, "onNewIntent()/invalid action: " + action);
			notifyFinishOnInvoke();
			return;
		}

		Uri data = intent.getData();
		if (data == null) {
			Logger.warn(TAG, "onNewIntent()/getData() failed");
			notifyFinishOnInvoke();
			return;
		}

		Bundle extras = intent.getExtras();
		MediaModel mediaModel;

		Logger.debug(TAG, "onNewIntent()/parseData(): " + data + ", " + extras);
		mediaModel = parseData(data, extras);
		if (mediaModel == null) {
			Logger.warn(TAG, "onNewIntent()/parseData() failed: " + data + ", " + extras);
			notifyFinishOnInvoke();
			return;
		}
		startUri = Uri.parse(data.toString());
		startExtras = extras != null ? new Bundle(extras) : null;
		Logger.debug(TAG, "onNewIntent()/parseData() OK: " + startUri + ", " + startExtras);
		intentMediaModel = mediaModel;

		if ((status == ActivityStatus.launched) && (intentMediaModel != null)) {
			Logger.verbose(TAG, "onNewIntent()/yes");

			if (videoView != null) {
				videoView.stopPlayback();
				Logger.verbose(TAG, "onNewIntent()/stopPlayback() OK");

				dismissAllPopups();
				Logger.verbose(TAG, "onNewIntent()/destoryPopWindow()");
			}

			// The flag is cleared before startProgram so that onResume does not start the item a
			// second time.
			if (ApiUrls.newIntentArrival) {
				Logger.verbose(TAG, "onNewIntent() / FusionField.newIntentArrival");
				ApiUrls.newIntentArrival = false;
			}

			Logger.verbose(TAG, "onNewIntent() / startProgram(): "
					+ intentMediaModel.getPath());
			startProgram(intentMediaModel);
		}
	}

	/**
	 * Releases the wake lock and saves settings. It then suspends a seekable program, saving its
	 * last second if that is within the duration, or stops an unseekable one, and sets the flag
	 * onResume reads. Unless a back, power or call key or an error came first, it posts a paused
	 * notification whose intent replays the saved uri and extras.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		Logger.verbose(TAG, "onPause()...");

		if ((wakeLock != null) && wakeLock.isHeld()) {
			wakeLock.release();
			Logger.verbose(TAG, "onPause() / mWakeLock.release()");
		}

		saveScreenSettings();

		if (videoView == null) {
			Logger.debug(TAG, "onPause()/myVideo is null");
		} else {
			hideControls(false);
			if (videoView.canSeek()) {
				seekableSuspended = true;
				Logger.debug(
						TAG,
						"onPause()/ setSeekableSuspended(true), try suspend seekable program");

				if ((videoView != null)
						&& videoView.canSeek()
						&& (videoView.getLastSecondPosition() >= 0)
						&& (videoView.getLastSecondPosition() <= videoView
								.getDuration())) {
					Logger.verbose(TAG, "onPause()/save position = "
							+ videoView.getLastSecondPosition() + "/"
							+ videoView.getDuration());
					savePlayHistory(System.currentTimeMillis(), videoView.getLastSecondPosition(),
							videoView.getDuration());
					ApiUrls.resumePlaying = true;
				}
				videoView.pause();
			} else {
				Logger.debug(TAG,
						"onPause()/ stop unseekable program");
				setUnseekableStopped(true);
				videoView.stopPlayback();
				Logger.verbose(
						TAG,
						"onPause()/stopPlayback() OK");
			}
		}

		Logger.info(TAG, "isBackKeyOrProgramOver is " + backKeyPressed
				+ ", isHCEndkey is " + powerOrCallKeyPressed
				+ ", isException is " + ApiUrls.exceptionOccurred);

		if (backKeyPressed || powerOrCallKeyPressed || ApiUrls.exceptionOccurred) {
			Logger.info(TAG, "No Notification");
			return;
		} else {
			Logger.info(TAG, "Send Notification");
		}

		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Notification notification = new Notification(R.drawable.tp_icon_small,
				getString(R.string.tp_notification_video_pause),
				System.currentTimeMillis());
		// FLAG_AUTO_CANCEL removes the notification on tap; onRestart and finish also cancel it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.contentView = new RemoteViews(getPackageName(),
				R.layout.tp_notification_player);
		Intent tmpIntent = new Intent(this, ConsoleActivity.class);

		if (startUri != null) {
			tmpIntent.setData(startUri);
		}
		if (startExtras != null) {
			tmpIntent.putExtras(startExtras);
		}
		tmpIntent.setAction(Intent.ACTION_VIEW);

		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
		// request code, so the newest item is the one reopened.
		notification.contentIntent = PendingIntent.getActivity(this,
							Constants.notificationId,
							tmpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Logger.debug(
				TAG,
				new StringBuilder().append("notify(")
						.append(Constants.notificationId).append(")")
						.toString());
		notificationManager.notify(Constants.notificationId, notification);
		ApiUrls.notificationShown = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.verbose(TAG, "onReStart()...");

		ApiUrls.consoleActivity = this;
		cancelNotification();
	}

	/**
	 * Reacquires the wake lock, restores settings and resets playback counters, then posts one
	 * message. It posts 1051 to resume a suspended program, only with the screen on and a position
	 * of 0 or more, or 1052 to restart a stopped one. For a newly arrived intent it posts 1051 or
	 * 1052 when the id matches the playing item, and 1053 otherwise. With the screen off it only
	 * refreshes the play icon. A forced collection runs every time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Logger.verbose(TAG, "onResume()...");

		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
				Logger.verbose(TAG, "onResume() / newWakeLock");
			}
		}
		if ((wakeLock != null) && !wakeLock.isHeld()) {
			wakeLock.acquire();
			Logger.verbose(TAG, "onResume() / mWakeLock.acquire()");
		}

		setStatus(ActivityStatus.launched);
		restoreScreenSettings();
		ApiUrls.consoleActivity = this;

		resetPlaybackState();

		if (!ApiUrls.newIntentArrival || intentMediaModel == null) {
			if (seekableSuspended) {
				Logger.verbose(TAG,
						"onResume() / isSeekableSuspended");
				if (!screenOff) {
					Logger.verbose(TAG,
							"onResume() / isSeekableSuspended && !screen_off");

					if ((playingMediaModel != null)
							&& (playingMediaModel.getPosition() >= 0)) {
						Logger.verbose(TAG,
								"onResume() / F_NotifyResumeSuspendedProgram "
										+ playingMediaModel.getPosition());
						sendDelayedMessage(1051, 500);
					}
				} else {
					Logger.verbose(TAG,
							"onResume() / isSeekableSuspended && screen_off");
					if ((playButton != null) && (videoView != null)) {
						playButton
								.setImageResource(videoView.isPlaying() ? R.drawable.tp_btn_pause
										: R.drawable.tp_btn_play);
					}
				}
			} else if (unseekableStopped) {
				Logger.verbose(TAG,
						"onResume() / isUnseekableStoped / F_NotifyRestartStopedProgram");
				sendDelayedMessage(1052, 500);
			} else {
				Logger.verbose(
						TAG,
						"onResume() / (!newIntentArrival && !isSeekableSuspended && !isUnseekableStoped)");
			}
		} else {
			Logger.verbose(TAG,
					"onResume() / newIntentArrival, so clear flag");
			ApiUrls.newIntentArrival = false;

			MediaModel newMediaModel = intentMediaModel;

			if ((newMediaModel != null) && (playingMediaModel != null)
					&& (newMediaModel.getId() == playingMediaModel.getId())) {
				if (seekableSuspended) {
					Logger.verbose(
							TAG,
							"onResume() / newIntentArrival / F_NotifyResumeSuspendedProgram");
					sendDelayedMessage(1051, 200);
					seekableSuspended = false;
				} else {
					Logger.verbose(
							TAG,
							"onResume() / newIntentArrival / F_NotifyRestartStopedProgram");
					sendDelayedMessage(1052, 500);
				}
			} else {
				Logger.verbose(TAG,
						"onResume() / newIntentArrival / F_NotifyStartNewProgram");
				sendDelayedMessage(1053, 500);
			}
		}

		if (runGc(true)) {
			Logger.debug(TAG, "onResume() / gc(true)");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.verbose(TAG, "onStart()...");

		ApiUrls.consoleActivity = this;
	}

	/**
	 * Popups are dismissed and the view reference dropped. Until initViews runs again,
	 * view-guarded methods return early and keys are ignored.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Logger.verbose(TAG, "onStop()...");

		dismissAllPopups();
		videoView = null;
	}

	/**
	 * Handles touch in three layers. A two-finger pinch changes the screen mode on POINTER_UP, a
	 * seek built during a gesture is applied on UP, and everything else goes to gestureDetector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!gestureEnabled) {
			return super.onTouchEvent(event);
		}

		float x = event.getX();
		float y = event.getY();
		boolean result;

		int action = event.getActionMasked();
		// A new touch clears all gesture state left from the previous one.
		if (action == MotionEvent.ACTION_DOWN) {
			touchStartX = event.getX();
			touchStartY = event.getY();
			seeking = false;
			zooming = false;
			spacingInitialized = false;
			horizontalSwipe = false;
		}

		// A horizontal swipe after a pinch seeks at once when playing; otherwise the target is
		// kept in pendingSeek.
		if (MotionEvent.ACTION_UP == action) {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
					&& zooming && horizontalSwipe) {
				if ((videoView != null) && videoView.isPlaying()) {
					videoView.seekTo(seekTarget);
					seekTarget = 0;
				} else {
					pendingSeek = seekTarget;
				}
				return super.onTouchEvent(event);
			}

			// A gesture seek applies only while the controls show. A paused player stores the
			// target and moves the bar instead. Progress of 9999 or more while playing posts the
			// seek-to-end finish.
			if (seeking && (videoView != null) && (controlPopup != null)
					&& controlPopup.isShowing()) {
				if (!videoView.canSeek()) {
					showPrompt(getString(R.string.tp_console_prompt_err_seek_not_support));
				} else {
					if (videoView.isPlaying()) {
						videoView.seekTo(seekTarget);
					} else {
						pendingSeek = seekTarget;
						if ((speedBar != null) && (pendingSeek <= durationMs)
								&& (durationMs > 0)) {
							int progress = (int) (10000.0 * pendingSeek / durationMs);
							speedBar.setProgress(progress);
						}
					}
					removeMessage(1011);
					sendDelayedMessage(1011, 5000);
					if ((speedBar != null) && (speedBar.getProgress() >= 9999)
							&& videoView.isPlaying()) {
						notifyFinishOnSeekToEnd();
					}
				}
			}
			seeking = false;
		}

		if ((MotionEvent.ACTION_MOVE == action)
				&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
				&& !zooming) {
			// The first move with two fingers starts a pinch and records the spacing once; later
			// moves are ignored while zooming.
			if (event.getPointerCount() == 2) {
				zooming = true;
				if (!spacingInitialized) {
					startSpacing = getFingerSpacing(event);
					spacingInitialized = true;
				}
				return super.onTouchEvent(event);
			}

			float delta = FloatMath.sqrt((x - touchStartX) * (x - touchStartX)
					+ (y - touchStartY) * (y - touchStartY));

			// A move of dx 100 and dy 10 passes both tests and marks a horizontal swipe; a dy of
			// 40 or more never does.
			if (!zooming && (delta > 20)) {
				if ((Math.abs(y - touchStartY) < 40)
						&& (Math.abs(x - touchStartX) > 80)) {
					horizontalSwipe = true;
				}
			}
		}

		// Lifting one of two fingers decides the pinch by comparing the current spacing with
		// startSpacing.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
				&& (MotionEvent.ACTION_POINTER_UP == action)) {
			zooming = true;
			removeMessage(1012);

			// Check for finger spacing
			if (getFingerSpacing(event) > startSpacing) { // increased
				// Spread apart: no pinch-in, towards fill. Otherwise a pinch-in, towards a smaller
				// mode.
				shrinkScreenSize(screenMode, false);
			} else {
				shrinkScreenSize(screenMode, true);
			}
			sendDelayedMessage(1012, 2000);
			result = super.onTouchEvent(event);
			return result;
		}

		if (gestureDetector != null) {
			result = gestureDetector.onTouchEvent(event);
		} else {
			Logger.warn(TAG, "mGestureDetector is null");
			result = super.onTouchEvent(event);
		}

		return result;
	}
}
