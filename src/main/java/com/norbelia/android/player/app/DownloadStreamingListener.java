/*
 * Handles the download button of the playback screen. It hands the playing URL to DownloadService
 * through DownloadHelper, using a file name taken from the URL, and shows the task as waiting
 * straight away.
 */
package com.norbelia.android.player.app;

import android.net.Uri;
import android.view.View;

import com.norbelia.android.player.service.download.DownloadHelper;
import com.norbelia.android.player.service.file.FileHelper;

/**
 * Hands the playing stream to DownloadService. A playlist stream is saved as tempFileName.
 */
final class DownloadStreamingListener implements View.OnClickListener {
	final ConsoleActivity activity;

	DownloadStreamingListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		if ((activity.videoView == null) || (activity.videoView.mUri == null)) {
			return;
		}
		String url = activity.videoView.mUri;
		String name = Uri.parse(url).getLastPathSegment();
		// With no last segment, or one naming an .m3u8 playlist such as ".../live/index.m3u8", the
		// file is named tempFileName.
		if ((name == null) || (name.length() == 0) || name.endsWith(".m3u8")) {
			name = activity.tempFileName;
		}
		DownloadHelper.addDownloadTask(activity, url, FileHelper.getDownloadDir(name), name);
		// Status 3 (waiting) is shown before the service answers; the service's own broadcasts
		// then replace it.
		activity.setDownloadStatus(3, 0);
		activity.showMediaInfo(5000);
	}
}
