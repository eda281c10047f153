/*
 * Click handler for ConsoleActivity's play button that toggles the video view between playing and
 * paused, sets the icon to match and keeps the console bar showing.
 */
package com.norbelia.android.player.app;

import android.view.View;

import com.norbelia.android.player.R;

/**
 * Play/pause toggle. Resuming applies a seek made while paused.
 */
final class PlayButtonListener implements View.OnClickListener {
	final ConsoleActivity activity;

	PlayButtonListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// With no view or a non-local source the click does nothing at all, not even show the bar.
		if ((activity.videoView == null) || !activity.isLocalSource()) {
			return;
		}
		if (activity.videoView.isPlaying()) {
			activity.videoView.pause();
			activity.playButton.setImageResource(R.drawable.tp_btn_play);
		} else {
			activity.videoView.start();
			// A negative pendingSeek means no seek is waiting; the seek runs after start, and only
			// if the view can seek.
			if ((activity.pendingSeek >= 0) && activity.videoView.canSeek()) {
				activity.videoView.seekTo(activity.pendingSeek);
			}
			// Reset to -1 even when the seek was skipped, so a stale position is never applied on
			// a later resume.
			activity.pendingSeek = -1;
			activity.playButton.setImageResource(R.drawable.tp_btn_pause);
		}
		ConsoleActivity.callShowConsoleBar(activity);
	}
}
