/*
 * Starts a manual update check from a dialog button, guarded by an active network, mounted
 * external storage and the activity's manualUpdateCheck flag. While that flag is true, a second
 * click only shows a "pending" toast. A new check starts through BrowserLauncher with the
 * activity's handler. It then posts message 311 to the activity after 5 s and message 310 after 10
 * s.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.R;
import com.norbelia.android.player.manager.BrowserLauncher;
import com.norbelia.android.player.device.Device;

final class CheckUpdateClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    CheckUpdateClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // Both precondition failures clear manualUpdateCheck so a later click can start a new check.
        if (!Device.hasActiveNetwork()) {
            Toast.makeText(this.activity.getApplicationContext(), R.string.tp_notify_update_check_failed_no_active_network, Toast.LENGTH_SHORT).show();
            this.activity.manualUpdateCheck = false;
        } else if (!Device.isExternalStorageMounted()) {
            Toast.makeText(this.activity.getApplicationContext(), R.string.tp_notify_update_check_failed_no_sd_card, Toast.LENGTH_LONG).show();
            this.activity.manualUpdateCheck = false;
        } else if (this.activity.manualUpdateCheck) {
            Toast.makeText(this.activity.getApplicationContext(), R.string.tp_notify_update_check_pending, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.activity.getApplicationContext(), R.string.tp_notify_update_check_begin, Toast.LENGTH_SHORT).show();
            // The flag is set before the check is launched, so any click that arrives meanwhile
            // takes the pending branch.
            this.activity.manualUpdateCheck = true;
            // prepare() is called before the launcher is used, as in the other BrowserLauncher
            // calls in this package.
            BrowserLauncher.prepare();
            BrowserLauncher.checkUpdate(this.activity, this.activity.handler);
            this.activity.sendEmptyMessageDelayed(311, 5000L);
            this.activity.sendEmptyMessageDelayed(310, 10000L);
        }
    }
}
