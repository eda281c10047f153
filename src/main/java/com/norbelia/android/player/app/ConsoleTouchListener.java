/*
 * Handles presses and releases on console step controls. A long press marks longPressing and sends
 * message 1004 with the view id; a release or cancel removes that message and clears the flags.
 * For local sources, a press stores the current playback position in the activity's seekTarget. A
 * short tap moves it by one seekStep via ConsoleActivity.seekByStep, and release seeks there or
 * stores it as pendingSeek. Non-local sources only show the speedBar position and pass it to
 * viHomeDetector.onSeekStop.
 */
package com.norbelia.android.player.app;

import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.norbelia.android.player.R;

/**
 * Long press and touch handling for console controls. The final seek position comes from the bar
 * for non-local sources and from seekTarget for local ones.
 */
final class ConsoleTouchListener implements View.OnLongClickListener, View.OnTouchListener {
	final ConsoleActivity activity;

	ConsoleTouchListener(ConsoleActivity activity) {

		this.activity = activity;
	}

	@Override
	public final boolean onLongClick(View view) {
		if (activity.messageHandler != null) {
			activity.longPressing = true;
			activity.messageHandler.sendMessage(Message.obtain(activity.messageHandler,
					1004, Integer.valueOf(view
							.getId())));
		}
		return false;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// Nothing is done unless both videoView and speedBar exist; returning false still lets the
		// view process the touch itself.
		if (this.activity.videoView != null && this.activity.speedBar != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.activity.touching = true;
				this.activity.removeMessage(1002);
				if (!this.activity.isLocalSource()) {
					this.activity.removeMessage(1094);
					int progress = activity.speedBar.getProgress();
					long to = (activity.durationMs * progress / 10000L);
					this.activity.showSeekPrompt(to);
				} else if (this.activity.videoView.canSeek()) {
					// seekTarget starts at the current position, so step moves made on release are
					// relative to where playback was when the press began.
					this.activity.seekTarget = this.activity.videoView.getCurrentPosition();
					this.activity.showSeekPrompt(this.activity.seekTarget);
				}
			} else if (MotionEvent.ACTION_UP == event.getAction()) {
				if (activity.longPressing) {
					activity.removeMessage(1004);
				}
				if (!this.activity.isLocalSource()) {
					this.activity.removeMessage(1094);
					int progress = activity.speedBar.getProgress();
					long to = (activity.durationMs * progress / 10000L);
					this.activity.showSeekPrompt(to);
					this.activity.viHomeDetector.onSeekStop(to);
					this.activity.removeMessage(1094);
				} else {
					if (this.activity.videoView.canSeek()) {
						// Only a short tap, not the end of a long press, moves the target one step.
						if (!activity.longPressing) {
							ConsoleActivity.seekByStep(activity, v
									.getId(), activity.seekStep);
							activity.showSeekPrompt(activity.seekTarget);
						}
						if (this.activity.videoView.isPlaying()) {
							this.activity.videoView.seekTo(this.activity.seekTarget);
						} else {
							this.activity.pendingSeek = this.activity.seekTarget;
						}
						// Message 1011 is removed and queued again for 5000 ms after each release,
						// so repeated taps keep pushing it back.
						this.activity.removeMessage(1011);
						this.activity.sendDelayedMessage(1011,
								5000);
						if (activity.speedBar.getProgress() >= 9999) {
							if (this.activity.videoView.isPlaying()) {
								activity.notifyFinishOnSeekToEnd();
							}
						}
					} else {
						this.activity
								.showDebugPrompt(this.activity
										.getString(R.string.tp_console_prompt_err_seek_not_support));
					}
				}
				// Flags are cleared only after the branches above have read longPressing.
				activity.longPressing = false;
				this.activity.touching = false;
			} else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
				// A cancelled press ends the long-press steps as a release would.
				activity.removeMessage(1004);
				activity.longPressing = false;
				this.activity.touching = false;
			}
		}
		return false;
	}

}
