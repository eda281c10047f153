/*
 * Handles the remind-me-later button by logging the choice and storing the current time as the
 * last prompt time in IndexStatus. The share and feedback buttons set the same value.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

import com.norbelia.android.player.index.IndexStatus;
import com.norbelia.android.player.device.Logger;

final class RemindLaterClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    RemindLaterClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        Logger.debug("<MediaActivity>", "remind_later_on_listener.onClick()/remind me later");
        IndexStatus.setLastPromptTime(System.currentTimeMillis());
    }
}
