/*
 * Dialog button handler that resets IndexStatus on every click; it keeps the activity reference
 * but never uses it.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

import com.norbelia.android.player.index.IndexStatus;

final class MediaResetClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    MediaResetClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        IndexStatus.reset();
    }
}
