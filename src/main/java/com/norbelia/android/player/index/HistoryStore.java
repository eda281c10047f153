/*
 * Places history.rec, history_old.rec and history_new.rec under .tplayer in the app's files
 * directory and sets timeout to 30. Without an App instance or files directory, the files are not
 * assigned here.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.app.App;

import java.io.File;

public final class HistoryStore extends HistoryBase {
    HistoryStore() {
        this.timeout = 30L;
        if (App.instance != null) {
            File dir = App.instance.getFilesDir();
            if (dir != null) {
                this.file = new File(dir.getPath() + "/.tplayer/history.rec");
                this.backupFile = new File(dir.getPath() + "/.tplayer/history_old.rec");
                this.tempFile = new File(dir.getPath() + "/.tplayer/history_new.rec");
            }
        }
    }
}
