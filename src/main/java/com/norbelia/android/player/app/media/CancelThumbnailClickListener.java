/*
 * Cancels a running cache refresh from a dialog button. Only while CacheRefreshState reports a
 * refresh does it set the index cache's interrupted flag and show a long toast. With no refresh
 * running, the click does nothing.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.R;
import com.norbelia.android.player.index.MediaIndexCache;
import com.norbelia.android.player.service.cache.CacheRefreshState;

final class CancelThumbnailClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    CancelThumbnailClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        if (CacheRefreshState.isRefreshing()) {
            MediaIndexCache.setInterrupted(true);
            Toast.makeText(this.activity.getApplicationContext(), R.string.tp_notify_thumbnails_prcessing_cancel, Toast.LENGTH_LONG).show();
        }
    }
}
