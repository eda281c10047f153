package com.norbelia.android.player.index;

import com.norbelia.android.player.app.App;

import java.io.File;

/**
 * Holds the online playback history in three files in the app's private files directory: the
 * current record plus "old" and "new" companions.
 */
public final class OnlineHistoryStore extends HistoryBase {
    
    OnlineHistoryStore() {
        historyVersion = 1;
        // If there is no context or no files directory, the three file fields are left unset.
        if (App.context != null) {
            File filesDir = App.context.getFilesDir();
            if (filesDir != null) {
                file = new File(new StringBuilder(String.valueOf(filesDir.getPath())).append(
                        "/.tplayer/online_history.rec").toString());
                backupFile = new File(new StringBuilder(String.valueOf(filesDir.getPath())).append(
                        "/.tplayer/online_history_old.rec").toString());
                tempFile = new File(new StringBuilder(String.valueOf(filesDir.getPath())).append(
                        "/.tplayer/online_history_new.rec").toString());
            }
        }
    }
}
