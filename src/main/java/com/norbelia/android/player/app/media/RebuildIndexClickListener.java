/*
 * Dialog button callback on the media screen that asks MediaActivity for a full index reload,
 * whichever button was pressed.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

final class RebuildIndexClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    RebuildIndexClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    /**
     * The dialog is not dismissed here; the callback only triggers the reload.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // Same reload as RefreshIndexClickListener but passes true.
        this.activity.reloadIndex(true);
    }
}
