/*
 * Dialog button callback that turns off sort reverse on MediaActivity's search filter, so the list
 * is sorted ascending, and applies the change at once.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

final class SortAscendClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    SortAscendClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // The new sort direction is saved, then the list is re-sorted and the dialog closed.
        this.activity.searchFilter.setSortReverse(false);
        this.activity.searchFilter.saveSettings();
        this.activity.doSort();
        // Dismissed last, after the list has already been re-sorted.
        dialog.dismiss();
    }
}
