/*
 * Pairs one row's label TextView with the dialog that owns the row; label stays null until it is
 * assigned.
 */
package com.norbelia.android.player.ui;

import android.widget.TextView;

/**
 * Views of one row of a FloatingListDialog, kept as the row's tag.
 */
final class ItemViewHolder {

    final FloatingListDialog dialog;
    TextView label;

    ItemViewHolder(FloatingListDialog dialog) {
        this.dialog = dialog;
    }
}
