/*
 * Dialog item callback that sets MediaActivity's sort mode from the tapped position; unlike the
 * direction callbacks, it neither saves, re-sorts nor dismisses.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

final class SortModeClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    SortModeClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // The clicked position becomes the sort mode, so the item order must match the sort modes
        // (ExpressionSettings.getComparator).
        this.activity.searchFilter.setSortMode(which);
    }
}
