/*
 * Records each checkbox change in the folder dialog in the activity's folderEnabled array.
 * ApplyFolderSkipClickListener later compares that array with folderEnabledBackup.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final MediaActivity activity;

    MultiChoiceListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.content.DialogInterface.OnMultiChoiceClickListener
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // The flag is written only when labels and flags both exist with equal length, which is in
        // range, and the state really changed.
        if (this.activity.folderLabels != null && this.activity.folderEnabled != null && which < this.activity.folderLabels.length && which >= 0 && this.activity.folderLabels.length == this.activity.folderEnabled.length && isChecked != this.activity.folderEnabled[which]) {
            this.activity.folderEnabled[which] = isChecked;
        }
    }
}
