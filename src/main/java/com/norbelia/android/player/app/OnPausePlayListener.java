/*
 * Video view callback that mirrors playback state on ConsoleActivity's play button: a play request
 * shows the pause icon and a stop request shows the play icon.
 */
package com.norbelia.android.player.app;

import com.norbelia.android.player.R;
import com.norbelia.android.player.ui.VideoViewActionListener;

/**
 * Keeps the play button's icon in step when the video view starts or pauses.
 */
final class OnPausePlayListener implements VideoViewActionListener {
	final ConsoleActivity activity;

	OnPausePlayListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPlayRequested() {
		// A null playButton skips the update instead of throwing, in both callbacks.
		if (activity.playButton != null) {
			activity.playButton.setImageResource(R.drawable.tp_btn_pause);
		}
	}

	@Override
	public final void onStopRequested() {
		if (activity.playButton != null) {
			activity.playButton.setImageResource(R.drawable.tp_btn_play);
		}
	}
}
