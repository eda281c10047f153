/*
 * Dialog click listener that does nothing on click; it keeps the activity reference but never
 * reads it.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

final class EmptyClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    EmptyClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
    }
}
