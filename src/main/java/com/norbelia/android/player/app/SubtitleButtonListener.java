/*
 * Click handler that cycles ConsoleActivity's subtitle choice: it stores the index in statics,
 * passes the chosen file's path to the video view and refreshes the activity's subtitle state.
 */
package com.norbelia.android.player.app;

import android.view.View;

/**
 * Steps through the subtitle files beside the video, then hides the subtitle.
 */
final class SubtitleButtonListener implements View.OnClickListener {
	final ConsoleActivity activity;

	SubtitleButtonListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		if ((activity.videoView == null) || (activity.subtitleFiles == null)) {
			return;
		}
		// With three files the index runs 0, 1, 2, then -1 for hidden, then 0 again, since -1 + 1
		// is 0.
		int index = ConsoleActivity.subtitleIndex + 1;
		if (index >= activity.subtitleFiles.length) {
			index = -1;
		}
		ConsoleActivity.subtitleIndex = index;
		ConsoleActivity.subtitleShown = index >= 0;
		activity.videoView.setDisplaySubtitle(index >= 0 ? activity.subtitleFiles[index].getAbsolutePath() : null);
		activity.updateSubtitle(index);
		ConsoleActivity.callShowConsoleBar(activity);
	}
}
