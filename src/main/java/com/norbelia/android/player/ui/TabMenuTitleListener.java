/*
 * Binds one fixed tab index to a click listener, one instance per title, so each tap calls
 * selectTab with the index given at construction.
 */
package com.norbelia.android.player.ui;

import android.view.View;

/**
 * Switches the tab menu to the tab whose title was clicked.
 */
final class TabMenuTitleListener implements View.OnClickListener {

    final TabMenu menu;
    final int tab;

    TabMenuTitleListener(TabMenu menu, int tab) {
        this.menu = menu;
        this.tab = tab;
    }

    @Override
    public final void onClick(View view) {
        menu.selectTab(tab);
    }
}
