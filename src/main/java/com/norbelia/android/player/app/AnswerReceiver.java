/*
 * Pauses its ConsoleActivity's program when a call is answered. It does nothing when the screen
 * has no video view or nothing is playing.
 */
package com.norbelia.android.player.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Pauses playback when a call is answered.
 */
final class AnswerReceiver extends BroadcastReceiver {
	final ConsoleActivity activity;

	AnswerReceiver(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if ((activity.videoView != null) && activity.videoView.isPlaying()) {
			// the view's OnPausePlayListener shows the play icon
			activity.videoView.pause();
		}
	}
}
