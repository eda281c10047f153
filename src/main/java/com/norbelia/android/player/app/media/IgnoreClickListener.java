package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

final class IgnoreClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    IgnoreClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    /**
     * Empty: this button just lets the dialog close with no other effect.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
    }
}
