/*
 * Drives the playback screen by message code, working on its ConsoleActivity and on static state
 * in ConsoleActivity and ApiUrls. Opening (1001) chooses a start position and hands the path to
 * the video view. Prepared (1033) applies that position, sets up the screen and starts the
 * once-a-second progress tick (1002), which re-posts itself; the clock tick (1021) restarts it
 * after a touch has dropped it. Finish codes go through finishScreen, which saves the position
 * first. Codes 1091 to 1095 mirror the remote renderer's state.
 */
package com.norbelia.android.player.app;

import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;

import com.norbelia.android.player.R;
import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.device.FileInfoUtil;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.device.UriUtils;
import com.norbelia.android.player.index.HistoryBase;
import com.norbelia.android.player.index.HistoryRecord;
import com.norbelia.android.player.index.IndexStatus;
import com.norbelia.android.player.model.MediaModel;
import com.norbelia.android.player.util.TimeFormat;

import java.util.Date;

/**
 * Runs the playback screen: opening, the progress tick, timers, the saved volume ramp, prepared,
 * resume/restart, the finish reasons and the remote renderer's events.
 */
final class ConsoleHandler extends Handler {
	private static final String TAG = "<ConsoleActivity>";

	final ConsoleActivity activity;

	ConsoleHandler(ConsoleActivity activity) {
		this.activity = activity;
	}

	/**
	 * Where a new program starts: the position the model carries (a restart or a resume), else the
	 * one in history. A normal start resumes from history, the "from" extra asks for the other
	 * choice, and IndexStatus.longClickAction 1 swaps the two. Within 2 s of the end it starts
	 * from the head.
	 */
	private long startPosition(MediaModel media) {
		// A negative value means the model carries no position, and only then is history
		// consulted.
		long position = media.getPosition();
		// True when the two flags agree: action 0 with fromOuterApp false resumes, and so does
		// action 1 with fromOuterApp true; a mismatch starts from the head.
		boolean resume = (IndexStatus.longClickAction == 1) == ConsoleActivity.fromOuterApp;
		// Cleared so the flag affects only this one start.
		ConsoleActivity.clearFromOuterApp();
		if (position < 0 && resume) {
			HistoryBase history = ApiUrls.isFromNet ? HistoryBase.getNetworkHistory() : HistoryBase.getLocalHistory();
			String key = ApiUrls.isFromNet ? UriUtils.getUrlKey(media.getPath(), ApiUrls.siteName) : media.getPath();
			// A null key, for a URL that yields none, skips history and starts from the head.
			HistoryRecord record = key != null ? (HistoryRecord) history.getRecords().get(key) : null;
			// A duration of 120000 with a saved position of 119000 fails the test (121000 is not
			// below 120000), so the position stays negative and playback starts at 0.
			if (record != null && record.position + 2000 < record.duration) {
				position = record.position;
			}
		}
		return position;
	}

	/**
	 * Saves the position of a seekable program before the screen finishes.
	 */
	private void finishScreen(boolean saveHistory) {
		// Saving needs a seekable program and a recorded last-second position; a negative value
		// there means none was recorded.
		if (saveHistory && activity.videoView != null && activity.videoView.canSeek()
				&& activity.videoView.getLastSecondPosition() >= 0) {
			activity.savePlayHistory(System.currentTimeMillis(), activity.videoView.getLastSecondPosition(),
					activity.videoView.getDuration());
		}
		activity.finish();
	}

	@Override
	public final void handleMessage(Message msg) {
		ConsoleActivity a = activity;
		switch (msg.what) {
		case 1001: {
			MediaModel media = ConsoleActivity.playingMediaModel;
			if (a.videoView == null || media == null || media.getPath() == null) {
				break;
			}
			long position = startPosition(media);
			// Only a position above zero counts as a resume. seekTarget turns the "none" value of
			// -1 into 0, while pendingSeek keeps -1 to mean none.
			ApiUrls.resumePlaying = position > 0;
			a.pendingSeek = position > 0 ? position : -1;
			a.seekTarget = Math.max(0, position);
			if (ApiUrls.isFromNet) {
				a.setDisplayUri(media.getTitle());
			} else {
				a.setDisplayPath(media.getPath());
			}
			a.setEngineButton(ApiUrls.playerEngine);
			// The display text and engine button are set before the path, and the pending seek
			// waits for the prepared message 1033.
			a.videoView.setVideoPath(media.getPath());
			ConsoleActivity.callShowConsoleBar(a);
			break;
		}
		case 1002:
			// progress tick, once a second while the program is open
			if (a.videoView != null && a.videoView.isPrepared()) {
				long position = a.videoView.getCurrentPosition();
				// Bar and text stay still while the user seeks, touches or long-presses, so the
				// tick does not pull them back under the finger.
				if (a.videoView.isPlaying() && !a.seeking && !a.touching && !a.longPressing) {
					a.videoView.setLastSecondPosition(position);
					ConsoleActivity.updatePositionText(a, position);
					if (a.speedBar != null && a.durationMs > 0) {
						// The bar's scale is 0 to 10000, computed in long before the cast: 30000
						// ms of 120000 ms gives 2500.
						a.speedBar.setProgress((int) (position * 10000 / a.durationMs));
					}
				}
				a.updateFps();
			}
			// Removing first keeps exactly one tick queued, even when 1002 is also sent from
			// elsewhere.
			a.removeMessage(1002);
			sendEmptyMessageDelayed(1002, 1000);
			break;
		case 1003:
			// completion posted by the video view
			if (ApiUrls.playerEngine == 2) {
				ConsoleActivity.handleFfmpegPlayerOnCompletion(a);
			} else {
				ConsoleActivity.handleMediaPlayerOnCompletion(a);
			}
			break;
		case 1004:
			// long press on rewind or forward: one step now, the next while the press lasts
			if (a.longPressing && msg.obj != null) {
				ConsoleActivity.seekByStep(a, (Integer) msg.obj, a.seekStep);
				sendMessageDelayed(Message.obtain(this, 1004, msg.obj), 300);
			}
			break;
		case 1011:
			ConsoleActivity.callHideControls(a, false);
			a.dismissMediaInfoPopup();
			break;
		case 1012:
			a.hidePrompt();
			break;
		case 1014:
			a.dismissMediaInfoPopup();
			break;
		case 1015:
			a.refreshConsoleBar();
			a.refreshMediaInfo();
			break;
		case 1021:
			if (a.systemTimeText != null) {
				// "kk:mm" gives a 24-hour clock such as 18:05; "h:mm aa" gives 6:05 PM.
				a.systemTimeText.setText(DateFormat.format(ConsoleActivity.is24HourFormat ? "kk:mm" : "h:mm aa",
						new Date()));
			}
			// the bar's listeners drop the progress tick while a finger is on them; it restarts here
			if (a.videoView != null && a.videoView.isPrepared() && !hasMessages(1002) && !a.touching
					&& (a.speedBar == null || !a.speedBar.isPressed())) {
				sendEmptyMessage(1002);
			}
			sendEmptyMessageDelayed(1021, 1000);
			break;
		case 1023:
			a.updateAudioBackground();
			break;
		case 1024:
			a.setVolume(msg.arg1);
			a.setScreenBrightness(msg.arg2 / 100.0F);
			break;
		case 1031:
			// local program: its subtitle files
			if (a.videoView != null && a.subtitleFiles != null && a.subtitleFiles.length > 0) {
				// Hidden subtitles or an index outside the file list pass null to the view.
				int index = ConsoleActivity.subtitleShown ? ConsoleActivity.subtitleIndex : -1;
				a.videoView.setDisplaySubtitle(index >= 0 && index < a.subtitleFiles.length
						? a.subtitleFiles[index].getAbsolutePath() : null);
				a.setSubtitleHidden(false);
				a.updateSubtitle(index);
			}
			break;
		case 1032:
			ConsoleActivity.detectViHome(a);
			break;
		case 1033: {
			if (a.videoView == null) {
				break;
			}
			// obj must be the duration in ms as a Long; any other type throws ClassCastException.
			a.durationMs = (Long) msg.obj;
			if (a.endTimeText != null) {
				a.endTimeText.setText(TimeFormat.format(a.durationMs));
			}
			ConsoleActivity.setStatus(ActivityStatus.running);
			if (a.loadingLayout != null) {
				a.loadingLayout.setVisibility(View.GONE);
			}
			if (a.videoView.isPureAudio()) {
				// Pure audio takes the -1, -1 scale; video follows the screen mode the user chose.
				a.videoView.setVideoScale(-1, -1);
			} else {
				a.setScreenSize(ConsoleActivity.screenMode);
			}
			// The pending position is reset to -1 whether or not it was applied, so a later
			// prepared message cannot seek again.
			if (a.pendingSeek > 0 && a.videoView.canSeek()) {
				a.videoView.seekTo(a.pendingSeek);
			}
			a.pendingSeek = -1;
			MediaModel media = ConsoleActivity.playingMediaModel;
			if (media != null) {
				a.setOthersInfo(ApiUrls.isFromNet ? ApiUrls.siteName : FileInfoUtil.formatSize(media.getSize()));
			}
			// -1 means unset, so only the first prepared message records the start time.
			if (a.startTime == -1) {
				a.startTime = System.currentTimeMillis();
			}
			if (a.playButton != null) {
				a.playButton.setImageResource(R.drawable.tp_btn_pause);
			}
			a.animateVolumeToSaved();
			ConsoleActivity.promptProgramType(a);
			a.updateAudioBackground();
			ConsoleActivity.enableGestures(a);
			// Restarts the tick at once instead of waiting up to a second.
			a.removeMessage(1002);
			sendEmptyMessage(1002);
			break;
		}
		case 1051:
			// resume the program suspended in onPause; onStop dropped the views, so it restarts
			ConsoleActivity.clearSeekableSuspended();
			a.startProgram(ConsoleActivity.playingMediaModel);
			break;
		case 1052:
			a.startProgram(ConsoleActivity.playingMediaModel);
			break;
		case 1053:
			a.startProgram(ConsoleActivity.intentMediaModel);
			break;
		case 1060:
			finishScreen(false);
			break;
		case 1062:
			// Marks the back key before finishing, so the saved position is recorded for a back
			// press.
			ConsoleActivity.markBackKeyPressed(a);
			finishScreen(true);
			break;
		case 1063:
			// seeking to the end: saved as played to the end, as on completion
			if (a.videoView != null && a.videoView.canSeek()) {
				a.videoView.setLastSecondPosition(a.videoView.getDuration());
			}
			finishScreen(true);
			break;
		case 1061:
		case 1064:
		case 1065:
			finishScreen(true);
			break;
		case 1091:
			if (a.viHomeButton != null) {
				a.viHomeButton.setVisibility(View.VISIBLE);
			}
			break;
		case 1093:
			if ("Stopped".equals(msg.obj) && a.viHomeDetector != null && a.videoView != null) {
				a.viHomeDetector.stopRemote();
				ConsoleActivity.resumeLocalPlay(a);
			} else if (a.playButton != null) {
				a.playButton.setImageResource("Paused".equals(msg.obj) ? R.drawable.tp_btn_play
						: R.drawable.tp_btn_pause);
			}
			break;
		case 1094: {
			// obj is the remote renderer's position in ms, placed on the same 0 to 10000 scale as
			// the local tick.
			long position = (Long) msg.obj;
			if (!a.seeking && !a.touching && a.speedBar != null && a.durationMs > 0) {
				a.speedBar.setProgress((int) (position * 10000 / a.durationMs));
				ConsoleActivity.updatePositionText(a, position);
			}
			break;
		}
		case 1095:
			ConsoleActivity.callShowPrompt(a, (String) msg.obj);
			break;
		default:
			// Unknown codes are only logged.
			Logger.debug(TAG, "Undefined Message: " + msg.what);
			break;
		}
	}
}
