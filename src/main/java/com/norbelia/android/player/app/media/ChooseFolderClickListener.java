/*
 * Dialog button handler that opens the activity's folder range dialog and then shows a long toast
 * about thumbnails still being processed while a folder is chosen.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.R;

final class ChooseFolderClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    ChooseFolderClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showFolderRangeDialog();
        Toast.makeText(this.activity.getApplicationContext(), R.string.tp_notify_thumbnails_prcessing_while_choose_folder, Toast.LENGTH_LONG).show();
    }
}
