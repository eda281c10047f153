/*
 * Waits five seconds, then asks MediaStore to cancel any pending video thumbnail request for the
 * given id, ignoring interruption and any exception.
 */
package com.norbelia.android.player.device;

import android.provider.MediaStore;

import com.norbelia.android.player.app.App;

final class ThumbnailCancelThread extends Thread {
	private final long videoId;

	ThumbnailCancelThread(long mediaId) {
		videoId = mediaId;
	}

	@Override
	public final void run() {
		try {
			sleep(5000);
		} catch (InterruptedException e) {
			// Do nothing.
		}
		try {
			MediaStore.Video.Thumbnails.cancelThumbnailRequest(
					App.context.getContentResolver(), videoId);
		} catch (Exception e) {
			// 取消失败时忽略
		}
	}
}
