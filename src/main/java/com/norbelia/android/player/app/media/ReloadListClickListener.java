/*
 * Dialog button handler that refreshes the activity's list through the static
 * MediaActivity.refreshList, whichever button was pressed.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

final class ReloadListClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    ReloadListClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        MediaActivity.refreshList(this.activity);
    }
}
