/*
 * Handles clicks and long clicks on the tab menu's grid. It dismisses the popup if it is showing,
 * then posts a delayed message whose what is 510, 511 or 512 for tab 0, 1 or 2 and whose payload
 * is the cell position. A long click runs the same path as a click.
 */
package com.norbelia.android.player.ui;

import android.view.View;
import android.widget.AdapterView;

import com.norbelia.android.player.device.Logger;

final class TabMenuItemListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    final TabMenu owner;
    TabMenu popup;

    public TabMenuItemListener(TabMenu theMenu, TabMenu menuObj) {
        owner = theMenu;
        this.popup = menuObj;
    }

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int i, long l) {
        Logger.debug("<TabMenu>", "BodyClickEvent.onItemClick()/ item " + i + " of tab menu " + TabMenu.currentTab);
        if (popup != null && popup.isShowing()) {
            // Clears any pressed highlight left on the cells before the popup closes.
            popup.clearItemBackgrounds();
            popup.dismiss();
        }
        // The tab comes from the static TabMenu.currentTab, not from the grid. Any value outside 0
        // to 2 posts nothing.
        switch (TabMenu.currentTab) {
            case 0:
                owner.sendDelayedMessage(510, i);
                break;
            case 1:
                owner.sendDelayedMessage(511, i);
                break;
            case 2:
                owner.sendDelayedMessage(512, i);
                break;
        }
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterview, View view, int i, long l) {
        Logger.debug("<TabMenu>", "BodyClickEvent.onItemLongClick()/ item " + i + " of tab menu " + TabMenu.currentTab);
        onItemClick(adapterview, view, i, l);
        return false;
    }
}
