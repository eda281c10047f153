package com.norbelia.android.player.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * Lets the menu key close the tab menu.
 */
final class TabMenuKeyListener implements View.OnKeyListener {

    final TabMenu menu;

    TabMenuKeyListener(TabMenu menu) {
        super();
        this.menu = menu;
    }

    /**
     * Called when a hardware key event has occurred.
     *
     * @param view  The view to which the key listener is attached.
     * @param event The hardware key event about to be handled.
     * @return true If the event has been consumed, i.e., when the tab menu
     * needs no further processing on this event.  When false is
     * returned, an event listener that can handle this event will
     * receive it.
     */
    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean flag = true;
        switch (keyCode) {
            // Any other key is reported as not handled, so it passes on to other listeners.
            default:
                flag = false;
                break;
            // Consumed even when the menu is not showing, so the menu key never passes beyond the
            // grid.
            case KeyEvent.KEYCODE_MENU:
                if (menu != null && menu.isShowing()) {
                    menu.dismiss();
                }       
                break;
        }
        return flag;
    }

}
