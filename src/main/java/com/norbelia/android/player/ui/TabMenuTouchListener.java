package com.norbelia.android.player.ui;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.norbelia.android.player.device.Logger;

/**
 * Gives visual feedback on a pressed tab menu item; one shared instance serves every item.
 */
final class TabMenuTouchListener implements View.OnTouchListener {

    TabMenuTouchListener() {
    }

    /**
     * Called when a touch event has occurred with the item to which the
     * touch listener is attached.
     *
     * @param view  The view to which the touch listener is attached, i.e.,
     *               one of the views in the tab menu.
     * @param event The touch event about to be handled.
     * @return false Always returns false to allow normal processing of the
     * touch event to display its visual feedback by, in this case,
     * showing and hiding itself.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        Logger.debug("<TabMenu>", "onTouch() " + event.getAction());
        if (view != null) {
            // ACTION_DOWN highlights the item, using the translucent drawable when it was loaded
            // and a fixed color otherwise.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (TabMenu.translucentBackground != null) {
                    view.setBackgroundDrawable(TabMenu.translucentBackground);
                }
                else {
                    view.setBackgroundColor(Color.LTGRAY);
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        return false;
    }
}
