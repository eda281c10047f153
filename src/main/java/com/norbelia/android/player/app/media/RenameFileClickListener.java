/*
 * Renames the file given at construction to the text typed in the dialog, keeping the old
 * extension. Blank input, an unchanged name or an existing target only shows a toast. A successful
 * rename moves the file's history record to the new path, saves history and reloads the index with
 * false. A failed rename shows a failure toast. Every non-blank input ends with a list refresh.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.norbelia.android.player.R;
import com.norbelia.android.player.index.HistoryBase;
import com.norbelia.android.player.manager.HistoryManager;
import com.norbelia.android.player.device.FileUtil;

import java.io.File;

final class RenameFileClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;
    private final File file;
    private final EditText nameInput;

    RenameFileClickListener(MediaActivity mediaActivity, File file, EditText editText) {
        this.activity = mediaActivity;
        this.file = file;
        this.nameInput = editText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int whichButton) {
        String name = this.file.getName();
        String path = this.file.getParent();
        // The extension from the last dot is kept, so input "trip" for "clip.mp4" gives
        // "trip.mp4"; a name without a dot has no extension to keep.
        String extName = name.lastIndexOf(".") >= 0 ? name.substring(name.lastIndexOf(".")) : "";
        String newName = this.nameInput.getText().toString();
        // trim() is used only for this test, so "  " is rejected, while " a" is kept with its
        // leading space.
        if (newName.trim().equals("")) {
            Toast.makeText(this.activity.getApplicationContext(), R.string.tp_dialog_rename_file_name_cannot_null, Toast.LENGTH_SHORT).show();
        } else {
            // Example: for "clip.mp4", the input "clip" gives "clip.mp4", which equals the old
            // name, so no rename is tried.
            String newFileName = newName + extName;
            if (newFileName.equals(name)) {
                Toast.makeText(this.activity.getApplicationContext(), R.string.tp_dialog_rename_file_name_not_changed, Toast.LENGTH_SHORT).show();
            } else {
                File newFile = new File(path + "/" + newFileName);
                if (newFile.exists()) {
                    Toast.makeText(this.activity.getApplicationContext(), R.string.tp_dialog_rename_file_name_exists, Toast.LENGTH_SHORT).show();
                } else if (FileUtil.renameMediaFile(newFile.getAbsolutePath(), this.file.getAbsolutePath())) {
                    HistoryManager.init();
                    String newPath = newFile.getAbsolutePath();
                    String oldPath = this.file.getAbsolutePath();
                    HistoryBase.getInstance().rename(newPath, oldPath);
                    HistoryBase.getInstance().save();
                    Toast.makeText(this.activity.getApplicationContext(), R.string.tp_dialog_rename_success, Toast.LENGTH_SHORT).show();
                    this.activity.reloadIndex(false);
                } else {
                    Toast.makeText(this.activity.getApplicationContext(), R.string.tp_dialog_rename_failed, Toast.LENGTH_SHORT).show();
                }
            }
            // The refresh runs after success, after failure and after the unchanged-name and
            // existing-name toasts; only blank input skips it.
            MediaActivity.refreshList(this.activity);
        }
    }
}
