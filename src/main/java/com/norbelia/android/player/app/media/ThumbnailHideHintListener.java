/*
 * Dialog button handler that only shows a long toast with the tp_notify_thumbnails_prcessing_hide
 * text. Unlike CancelThumbnailClickListener, it neither interrupts the refresh nor changes any
 * state.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.R;

final class ThumbnailHideHintListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    ThumbnailHideHintListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        Toast.makeText(this.activity.getApplicationContext(), R.string.tp_notify_thumbnails_prcessing_hide, Toast.LENGTH_LONG).show();
    }
}
