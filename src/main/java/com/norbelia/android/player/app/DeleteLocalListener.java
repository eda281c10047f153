/*
 * Handles the "delete local" choice of the download dialog. It deletes the downloaded file through
 * FileUtil, forgets it and resets the shown download status. With no file recorded it does
 * nothing.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;

import com.norbelia.android.player.device.FileUtil;

/**
 * "Delete local" of the download success dialog: deletes the downloaded file and keeps playing.
 */
final class DeleteLocalListener implements DialogInterface.OnClickListener {
	final ConsoleActivity activity;

	DeleteLocalListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (activity.downloadFile != null) {
			FileUtil.deleteMediaFile(activity.downloadFile.getAbsolutePath());
			activity.downloadFile = null;
			// -1, -1 is also what DownloadReceiver passes when a broadcast carries no status.
			activity.setDownloadStatus(-1, -1);
		}
	}
}
