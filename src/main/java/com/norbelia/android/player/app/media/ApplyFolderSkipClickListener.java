/*
 * Applies the folder on/off choices from the folder dialog to disk when its button is clicked. It
 * compares the activity's folderEnabled flags with folderEnabledBackup. For each folder whose flag
 * changed, turning it off creates a .skip directory inside it and turning it on removes that
 * directory. If anything changed, it sets the index cache's interrupted flag and posts message 307
 * to the activity.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

import com.norbelia.android.player.index.MediaIndexCache;
import com.norbelia.android.player.service.cache.CacheRefreshState;

import java.io.File;

final class ApplyFolderSkipClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    ApplyFolderSkipClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int whichButton) {
        // The scan stops at the first position whose current flag differs from its backup, since
        // one difference is enough to run the apply step.
        boolean hasChanged = false;
        int i = 0;
        while (true) {
            if (i < this.activity.folderEnabled.length) {
                if (this.activity.folderEnabledBackup[i] != this.activity.folderEnabled[i]) {
                    hasChanged = true;
                    break;
                }
                i++;
            } else {
                break;
            }
        }
        // The equal-length check keeps labels and flags aligned by position; the loop below also
        // reads folderFiles.get(j) for the same j.
        if (hasChanged && this.activity.folderLabels != null && this.activity.folderEnabled != null && this.activity.folderLabels.length == this.activity.folderEnabled.length) {
            for (int j = 0; j < this.activity.folderEnabled.length; j++) {
                if (this.activity.folderEnabledBackup[j] != this.activity.folderEnabled[j]) {
                    // a ".skip" directory marks a folder that is not enabled
                    File skipTag = new File(this.activity.folderFiles.get(j).getAbsolutePath() + "/.skip");
                    // A folder switched off gets a .skip directory, unless one is already there.
                    if (!this.activity.folderEnabled[j]) {
                        if (!skipTag.exists() || !skipTag.isDirectory()) {
                            skipTag.mkdir();
                        }
                    } else if (skipTag.exists() && skipTag.isDirectory()) {
                        skipTag.delete();
                    }
                }
            }
            // While a cache refresh is running, message 307 is posted 2000 ms later; otherwise it
            // is posted at once, with the interrupted flag set in both cases.
            if (CacheRefreshState.isRefreshing()) {
                MediaIndexCache.setInterrupted(true);
                this.activity.sendEmptyMessageDelayed(307, 2000L);
                return;
            }
            MediaIndexCache.setInterrupted(true);
            this.activity.sendEmptyMessageDelayed(307, 0L);
        }
    }
}
