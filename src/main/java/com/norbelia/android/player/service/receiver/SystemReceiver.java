/*
 * Handles storage and shutdown broadcasts for the media library. The two filter factories give the
 * actions to register for, and onReceive tells them apart by action. Shutdown saves the play
 * history, and every storage change updates the card flag and marks the index changed before it is
 * reloaded.
 */
package com.norbelia.android.player.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norbelia.android.player.app.App;
import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.index.HistoryBase;
import com.norbelia.android.player.index.IndexStatus;
import com.norbelia.android.player.index.MediaIndexCache;

/**
 * System broadcasts the media library follows: the storage being mounted or taken away, and the
 * device shutting down.
 */
public class SystemReceiver extends BroadcastReceiver {

    public SystemReceiver() {
    }

    /**
     * Storage mount changes. These broadcasts carry the mount point as a file: URI, so the filter
     * needs that scheme.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addDataScheme("file");
        return filter;
    }

    /**
     * Device shutdown, which carries no data.
     */
    public static IntentFilter createShutdownIntentFilter() {
        // Kept apart from the storage filter because that filter's data scheme would stop a
        // broadcast with no data from matching.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.info("<SystemReceiver>", "receive system broadcast: " + action);
        // Broadcasts that arrive before the application is set up are only logged.
        if (App.instance == null)
            return;
        if (Intent.ACTION_SHUTDOWN.equals(action)) {
            // the play history would be lost with the process
            HistoryBase.getInstance().save();
        } else {
            // True only for a mount; an unmount, a removal and a bad removal all set it false.
            ApiUrls.sdcardExists = Intent.ACTION_MEDIA_MOUNTED.equals(action);
            // The card may hold other files now. Re-reading the saved index reports to the
            // library: 100 (no SD card) after a removal, 122 after a mount, with the index marked
            // obsolete so the library reloads it. A running reload (state 3) finds out by itself.
            IndexStatus.setMediaChanged(true);
            // The flag is set before this test, so the change is recorded even when the reload is
            // skipped.
            if (MediaIndexCache.getState() != 3) {
                MediaIndexCache.deserialize();
            }
        }
    }
}
