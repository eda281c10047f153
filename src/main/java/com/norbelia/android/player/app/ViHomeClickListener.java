/*
 * Click handler that moves playback between this device and the remote renderer reached through
 * viHomeDetector, choosing the direction by whether the source is local.
 */
package com.norbelia.android.player.app;

import android.view.View;

/**
 * Sends playback to the remote renderer from the current position, or brings it back.
 */
final class ViHomeClickListener implements View.OnClickListener {
	final ConsoleActivity activity;

	ViHomeClickListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		if ((activity.videoView == null) || (activity.viHomeDetector == null)) {
			return;
		}
		if (activity.isLocalSource()) {
			// The position is taken before the handoff so remote play can begin where local play
			// stood.
			activity.startPosition = activity.videoView.getCurrentPosition();
			ConsoleActivity.startRemotePlay(activity);
		} else {
			// Remote playback is stopped before local play resumes.
			activity.viHomeDetector.stopRemote();
			ConsoleActivity.resumeLocalPlay(activity);
		}
	}
}
