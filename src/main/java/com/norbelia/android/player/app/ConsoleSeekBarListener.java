/*
 * Turns console seek bar events into seek prompts and seeks on the activity's videoView, reading
 * and writing the activity's shared fields. For non-local sources, dragging only previews
 * positions. The activity's seeking flag is set at start and cleared at stop, and the final
 * position goes to viHomeDetector.onSeekStop. Local sources require videoView.canSeek() and
 * perform the seek themselves on release. Each callback converts bar progress to milliseconds the
 * same way, so the prompt and the seek target agree.
 */
package com.norbelia.android.player.app;

import android.widget.SeekBar;

import com.norbelia.android.player.R;
import com.norbelia.android.player.device.Logger;

/**
 * Drives seeking from the console seek bar. Progress is on a 0..10000 scale of durationMs, and
 * non-local sources preview without needing videoView.canSeek().
 */
final class ConsoleSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final ConsoleActivity activity;

	ConsoleSeekBarListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress is in ten-thousandths of the duration. For example, progress 2500 with
		// durationMs 600000 gives 150000. Multiplying first in long arithmetic keeps the
		// precision.
		long position = (activity.durationMs * progress / 10000L);
		// Only user moves update the prompt; progress changes made from code, such as playback
		// updates, are ignored.
		if (!this.activity.isLocalSource()) {
			if (fromUser && this.activity.promptText != null && seekBar != null) {
				this.activity.showSeekPrompt(position);
			}
		} else {
			if (this.activity.videoView != null && this.activity.videoView.canSeek()) {
				if (fromUser && this.activity.promptText != null && seekBar != null) {
					this.activity.showSeekPrompt(position);
				}
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		// Start and stop need a positive duration; with durationMs 0 every derived position would
		// be 0.
		if (this.activity.videoView != null && seekBar != null
				&& this.activity.durationMs > 0) {
			this.activity.removeMessage(1002);
			if (!this.activity.isLocalSource()) {
				// seeking stays true until onStopTrackingTouch clears it for the same kind of
				// source.
				this.activity.seeking = true;
				this.activity.removeMessage(1094);
				int progress = seekBar.getProgress();
				long to = (activity.durationMs * progress / 10000L);
				this.activity.showSeekPrompt(to);
			} else {
				Logger.info("<ConsoleActivity>",
						"seekBar.onStartTrackingTouch()...");
				if (!this.activity.videoView.canSeek()) {
					this.activity
							.showDebugPrompt(this.activity
									.getString(R.string.tp_console_prompt_err_seek_not_support));
				} else {
					int progress = seekBar.getProgress();
					long to = (activity.durationMs * progress / 10000L);
					this.activity.showSeekPrompt(to);
				}
			}
		}
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		if (this.activity.videoView != null && seekBar != null
				&& this.activity.durationMs > 0) {
			if (!this.activity.isLocalSource()) {
				this.activity.removeMessage(1094);
				int progress = seekBar.getProgress();
				long to = (activity.durationMs * progress / 10000L);
				this.activity.showSeekPrompt(to);
				this.activity.viHomeDetector.onSeekStop(to);
				this.activity.removeMessage(1094);
				this.activity.seeking = false;
			} else {
				if (this.activity.videoView.canSeek()) {
					int progress = seekBar.getProgress();
					long to = (activity.durationMs * progress / 10000L);
					this.activity.showSeekPrompt(to);
					Logger.debug("<ConsoleActivity>",
							"onStopTrackingTouch()seekBar.getProgress="
									+ progress);
					// A release at 9999 or 10000 counts as the end. With durationMs 600000,
					// progress 9999 gives 599940 ms, but instead of seeking there, a playing video
					// is told to finish and a paused one keeps no pending seek.
					if (progress >= 9999) {
						if (this.activity.videoView.isPlaying()) {
							this.activity.notifyFinishOnSeekToEnd();
						}
						return;
					} else {
						if (this.activity.videoView.isPlaying()) {
							// 在播放的时候seek
							this.activity.videoView.seekTo(to);
						} else {
							// 未在播放时先记下位置
							this.activity.pendingSeek = to;
						}
					}
				}
			}
		}
	}

}
