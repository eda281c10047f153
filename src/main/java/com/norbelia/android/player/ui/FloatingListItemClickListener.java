/*
 * Adapts AdapterView row clicks to the dialog's own listener and drops the view and the id;
 * itemClickListener is read at click time, so a listener set after wiring still gets the taps.
 */
package com.norbelia.android.player.ui;

import android.view.View;
import android.widget.AdapterView;

/**
 * Hands a tapped row of a FloatingListDialog to the dialog's click listener as (dialog, position).
 * The listener decides whether to dismiss the dialog.
 */
final class FloatingListItemClickListener implements AdapterView.OnItemClickListener {

    final FloatingListDialog dialog;

    FloatingListItemClickListener(FloatingListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // With no listener set, a tap does nothing.
        if (dialog.itemClickListener != null) {
            dialog.itemClickListener.onClick(dialog, position);
        }
    }
}
