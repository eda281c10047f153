package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

final class DeselectAllClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    DeselectAllClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int i) {
        // A selection change takes effect only after saveSettings(); re-sorting and dismissing follow on
        // the applied state.
        this.activity.searchFilter.setSortReverse(false);
        this.activity.searchFilter.saveSettings();
        this.activity.doSort();
        dialog.dismiss();
    }
}
