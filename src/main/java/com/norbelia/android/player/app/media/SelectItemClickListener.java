package com.norbelia.android.player.app.media;

import android.content.DialogInterface;

final class SelectItemClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    SelectItemClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // The clicked position becomes the filter selection, so item order must match the filter's
        // options.
        this.activity.searchFilter.setSortMode(which);
    }
}
