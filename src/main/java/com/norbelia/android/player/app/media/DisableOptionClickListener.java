package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

final class DisableOptionClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    DisableOptionClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // Reloads the index with false; EnableOptionClickListener differs only by passing true.
        this.activity.reloadIndex(false);
    }
}
