/*
 * Listens for DownloadService status broadcasts and shows those for the stream now playing in the
 * media info. When a download succeeds and gives a path, it records the file and opens the success
 * dialog.
 */
package com.norbelia.android.player.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Shows the download of the playing stream in the media info: DownloadService's status 1 to 5
 * (downloading, success, wait, pause, fail) are setDownloadStatus's types. Success offers the
 * downloaded file.
 */
final class DownloadReceiver extends BroadcastReceiver {
	final ConsoleActivity activity;

	DownloadReceiver(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String url = intent.getStringExtra("download_url");
		// Broadcasts about other URLs are dropped, as are those that arrive while the screen has
		// no video view.
		if ((activity.videoView == null) || (url == null) || !url.equals(activity.videoView.mUri)) {
			return;
		}
		int status = intent.getIntExtra("download_status", -1);
		// A missing status is passed on as -1 and a missing progress as 0.
		activity.setDownloadStatus(status, intent.getIntExtra("download_progress", 0));
		String path = intent.getStringExtra("file_path");
		if ((status == 2) && (path != null)) {
			activity.downloadFile = new File(path);
			ConsoleActivity.showDownloadSuccessDialog(activity);
		}
	}
}
