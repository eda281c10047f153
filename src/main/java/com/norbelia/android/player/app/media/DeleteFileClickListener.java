/*
 * Deletes the activity's selected match from the media index when the confirm button is clicked.
 * On success it removes the match from matchResults and clears the selection. It refreshes the
 * list adapter if one exists, marks media as changed and asks the cache to check for obsolete
 * entries. On failure it only shows a toast.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norbelia.android.player.R;
import com.norbelia.android.player.index.IndexStatus;
import com.norbelia.android.player.index.MediaIndexCache;
import com.norbelia.android.player.device.Logger;

final class DeleteFileClickListener implements DialogInterface.OnClickListener {
    final MediaActivity activity;

    DeleteFileClickListener(MediaActivity mediaActivity) {
        this.activity = mediaActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // With no selection there is nothing to delete, so the click is logged and ignored.
        if (this.activity.selectedMatch == null) {
            Logger.warn("<MediaActivity>", "fileDeleteDialog() new DialogInterface.OnClickListener()/mSelectedMatch == null");
            return;
        }
        if (MediaIndexCache.deleteItem(this.activity.selectedMatch.getIndex())) {
            this.activity.matchResults.remove(this.activity.selectedMatch);
            // The selection is cleared so that a later delete cannot act on the removed entry.
            this.activity.selectedMatch = null;
            if (this.activity.listAdapter != null) {
                this.activity.listAdapter.notifyDataSetChanged();
            }
            IndexStatus.setMediaChanged(true);
            MediaIndexCache.checkObsolete();
            Toast.makeText(this.activity.getApplicationContext(), R.string.tp_dialog_delete_success, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this.activity.getApplicationContext(), R.string.tp_dialog_delete_failed, Toast.LENGTH_SHORT).show();
    }
}
