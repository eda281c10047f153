/*
 * Runs the action picked from a file's action list, using the activity's currently selected file.
 * Items 0 to 2 interrupt indexing, store the file in selectedFile and post message 304, 305 or 306
 * to the activity 200 ms later. They then release soft references and request garbage collection.
 * Item 3 opens the file through BrowserLauncher, 4 shows file info, 5 clears the file's play
 * history, and 6 and 7 open the rename and delete dialogs. The dialog is dismissed on every path,
 * including when the file is missing.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.R;
import com.norbelia.android.player.index.HistoryBase;
import com.norbelia.android.player.index.HistoryRecord;
import com.norbelia.android.player.index.MediaIndexCache;
import com.norbelia.android.player.manager.BrowserLauncher;
import com.norbelia.android.player.manager.HistoryManager;
import com.norbelia.android.player.service.cache.CacheRefreshState;
import com.norbelia.android.player.device.FileInfoUtil;
import com.norbelia.android.player.device.Logger;

import dalvik.system.VMRuntime;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

final class FileActionsClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    FileActionsClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        File file = this.activity.getSelectedFile();
        // A null or vanished file is logged and the dialog is dismissed without running any
        // action.
        if (file == null || !file.exists()) {
            Logger.warn("<MediaActivity>", "file not exits :" + (file == null ? null : file.getAbsolutePath()));
            dialog.dismiss();
            return;
        }
        // which is the item's position in the list; a value outside 0 to 7 runs nothing but still
        // dismisses the dialog.
        switch (which) {
            case 0:
                MediaIndexCache.interrupt();
                // The file is stored on the activity before the message is posted, so it is
                // already in place when the delayed message arrives.
                this.activity.selectedFile = file;
                this.activity.sendEmptyMessageDelayed(304, 200L);
                // Soft references are released and a collection is requested during the 200 ms
                // before the posted message runs.
                VMRuntime.getRuntime().gcSoftReferences();
                System.gc();
                break;
            case 1:
                MediaIndexCache.interrupt();
                this.activity.selectedFile = file;
                this.activity.sendEmptyMessageDelayed(305, 200L);
                VMRuntime.getRuntime().gcSoftReferences();
                System.gc();
                break;
            case 2:
                MediaIndexCache.interrupt();
                this.activity.selectedFile = file;
                this.activity.sendEmptyMessageDelayed(306, 200L);
                VMRuntime.getRuntime().gcSoftReferences();
                System.gc();
                break;
            case 3:
                BrowserLauncher.prepare();
                BrowserLauncher.launch(this.activity, file);
                break;
            case 4:
                FileInfoUtil.showFileInfoDialog(this.activity, file);
                break;
            case 5: {
                HistoryManager.init();
                MediaActivity mediaActivity = this.activity;
                Logger.debug("<HistoryManager>", "clearHistoryRecord(" + file.getAbsolutePath() + ")");
                // History records are keyed by absolute path; if there is no map or no record for
                // this path, there is nothing to clear.
                ConcurrentHashMap map = HistoryBase.getInstance().getRecords();
                HistoryRecord record = map != null ? (HistoryRecord) map.get(file.getAbsolutePath()) : null;
                if (map != null && record != null) {
                    HistoryManager.init();
                    String path = file.getAbsolutePath();
                    // The record is removed and history is saved at once; then the snapshot info
                    // for the path is reset with 0, 0 and -1.
                    HistoryBase.getInstance().remove(path);
                    HistoryBase.getInstance().save();
                    Logger.debug("<HistoryManager>", "delete in history record");
                    CacheRefreshState.updateSnapInfo(file.getAbsolutePath(), 0L, 0L, -1L);
                    Logger.debug("<HistoryManager>", "history record in Snapinfo cleared");
                    break;
                }
                // mediaActivity is this.activity and is checked for null before it is used as the
                // toast context.
                if (mediaActivity != null) {
                    Toast.makeText(mediaActivity, R.string.tp_notify_play_history_already_cleared, Toast.LENGTH_SHORT).show();
                }
                Logger.debug("<HistoryManager>", "no history record");
                break;
            }
            case 6:
                MediaActivity.fileRenameDialog(this.activity, file);
                break;
            case 7:
                // The delete dialog receives only the activity, not this file.
                MediaActivity.fileDeleteDialog(this.activity);
                break;
        }
        dialog.dismiss();
    }
}
