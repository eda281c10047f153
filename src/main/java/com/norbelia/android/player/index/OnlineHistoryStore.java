/*
 * Points the inherited history, backup and temp file fields at .tplayer/online_history*.rec under
 * the app's private files directory, with history version 1; without a context or files directory
 * those fields keep whatever HistoryBase gives them.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.app.App;

import java.io.File;

public final class OnlineHistoryStore extends HistoryBase {
    
    OnlineHistoryStore() {
        historyVersion = 1;
        if (App.context != null) {
            File filesDir = App.context.getFilesDir();
            if (filesDir != null) {
                file = new File(filesDir.getPath() + "/.tplayer/online_history.rec");
                backupFile = new File(filesDir.getPath() + "/.tplayer/online_history_old.rec");
                tempFile = new File(filesDir.getPath() + "/.tplayer/online_history_new.rec");
            }
        }
    }
}
