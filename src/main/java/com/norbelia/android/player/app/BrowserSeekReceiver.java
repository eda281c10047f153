/*
 * Lets a browser drive the playing program by broadcast: a seek request jumps to a position, or is
 * held until playback resumes, and a pause request pauses. Nothing is done while the screen has no
 * video view.
 */
package com.norbelia.android.player.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * "browser.seek" seeks to the "position" extra (ms); "browser.pause" pauses.
 */
final class BrowserSeekReceiver extends BroadcastReceiver {
	final ConsoleActivity activity;

	BrowserSeekReceiver(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (activity.videoView == null) {
			return;
		}
		if ("browser.seek".equals(intent.getAction())) {
			// A missing position reads as -1 and is ignored, as is any seek on a program that
			// cannot seek.
			long position = intent.getLongExtra("position", -1);
			if ((position >= 0) && activity.videoView.canSeek()) {
				if (activity.videoView.isPlaying()) {
					activity.videoView.seekTo(position);
				} else {
					// Kept in pendingSeek; the prepared step (message 1033) seeks to it only when
					// it is above zero, then resets it to -1.
					activity.pendingSeek = position;
				}
			}
		} else if ("browser.pause".equals(intent.getAction()) && activity.videoView.isPlaying()) {
			// the view's OnPausePlayListener shows the play icon
			activity.videoView.pause();
		}
	}
}
