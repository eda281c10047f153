/*
 * Dialog button callback on the media screen that asks MediaActivity to reload its index, ignoring
 * which button fired.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

final class RefreshIndexClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    RefreshIndexClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    /**
     * The dialog is left as it is; only the reload is requested.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // Reloads the index with false; RebuildIndexClickListener differs only by passing true.
        this.activity.reloadIndex(false);
    }
}
