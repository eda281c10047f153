/*
 * Dialog button callback that switches ConsoleActivity from the stream to the downloaded copy; it
 * does nothing when downloadFile is unset or no longer exists on storage.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;

/**
 * "Play local" of the download success dialog: plays the downloaded file in place of the stream.
 */
final class PlayLocalListener implements DialogInterface.OnClickListener {
	final ConsoleActivity activity;

	PlayLocalListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if ((activity.downloadFile != null) && activity.downloadFile.exists()) {
			// The new request restarts this screen in place, which drops the pending 1065.
			ConsoleActivity.notifyFinishOnDownload(activity);
			// The activity is notified before the file is opened, and the dialog is not dismissed
			// here.
			App.openFile(activity, activity.downloadFile);
		}
	}
}
