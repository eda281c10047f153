/*
 * Opens the share screen from a dialog button. It stops with a warning log if the host activity is
 * null or finishing, and with a short toast if no network is active. Otherwise it stores the
 * current time as the last prompt time in IndexStatus and starts ShareActivity from the host.
 */
package com.norbelia.android.player.app.media;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.misc.ShareActivity;
import com.norbelia.android.player.index.IndexStatus;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.Logger;

final class ShareClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;
    /**
     * host serves as the toast context and starts the new activity; the activity field is stored
     * but not read.
     */
    private final Activity host;

    ShareClickListener(MediaActivity mediaActivity, Activity host) {
        this.activity = mediaActivity;
        this.host = host;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        if (this.host == null || this.host.isFinishing()) {
            Logger.warn("<MediaActivity>", "share_listener.onClick()() / failed: null param or isFinishing()");
        } else if (!Device.hasActiveNetwork()) {
            Toast.makeText(this.host, R.string.tp_err_no_active_network, Toast.LENGTH_SHORT).show();
        } else {
            IndexStatus.setLastPromptTime(System.currentTimeMillis());
            this.host.startActivity(new Intent(this.host, ShareActivity.class));
        }
    }
}
