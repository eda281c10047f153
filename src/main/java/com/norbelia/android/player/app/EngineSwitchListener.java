/*
 * Handles the engine button. It flips the engine between 1 and 2, saves the play position and
 * restarts the same program so that it resumes under the other engine. Nothing happens without a
 * view or a program.
 */
package com.norbelia.android.player.app;

import android.view.View;

import com.norbelia.android.player.common.ApiUrls;

/**
 * Switches between the native (1) and the jni (2) engine and restarts the program at its
 * position.
 */
final class EngineSwitchListener implements View.OnClickListener {
	final ConsoleActivity activity;

	EngineSwitchListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		if ((activity.videoView == null) || (ConsoleActivity.playingMediaModel == null)) {
			return;
		}
		// Any engine other than 1, automatic 0 included, becomes 1; 1 becomes 2.
		ApiUrls.playerEngine = (ApiUrls.playerEngine == 1) ? 2 : 1;
		ApiUrls.videoSwitching = true;
		activity.setEngineButton(ApiUrls.playerEngine);
		// The position goes to history before the restart, and resumePlaying marks the restart as
		// a resume.
		if (activity.videoView.canSeek() && (activity.videoView.getLastSecondPosition() >= 0)) {
			activity.savePlayHistory(System.currentTimeMillis(), activity.videoView.getLastSecondPosition(),
					activity.videoView.getDuration());
			ApiUrls.resumePlaying = true;
		}
		// The old playback is stopped and popups closed before the program starts again on the new
		// engine.
		activity.videoView.stopPlayback();
		activity.dismissAllPopups();
		activity.startProgram(ConsoleActivity.playingMediaModel);
	}
}
