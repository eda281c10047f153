/*
 * Supplies one grid cell per label: a vertical LinearLayout with the icon above white label text
 * of size 13. Each cell carries the shared TabMenu touch listener for pressed feedback. Cells are
 * built fresh on every call and never recycled.
 */
package com.norbelia.android.player.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class TabMenuAdapter extends BaseAdapter {

    private Context context;
    /**
     * Read with the same position as labels, so it must hold at least as many entries.
     */
    private int iconIds[];
    private int textColor;
    private String labels[];
    private int textSize;

    public TabMenuAdapter(Context ctx, String itemNames[], int itemIcons[]) {
        context = ctx;
        textColor = Color.WHITE;
        labels = itemNames;
        textSize = 13;
        iconIds = itemIcons;
    }

    /**
     * Builds a new cell on each call, so getItem and getView return different views for the same
     * position.
     */
    private LinearLayout createItemView(int i) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setPadding(4, 12, 4, 12);

        TextView label = new TextView(context);
        label.setText(labels[i]);
        // setTextSize with a bare number uses scaled pixels, so 13 follows the user's font scale.
        label.setTextSize(textSize);
        label.setTextColor(textColor);
        label.setGravity(Gravity.CENTER);
        label.setPadding(5, 5, 5, 5);

        ImageView icon = new ImageView(context);
        icon.setBackgroundResource(iconIds[i]);

        item.addView(icon, new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)));
        item.addView(label);
        // The shared listener returns false, so touches still reach the grid's click handling.
        item.setOnTouchListener(TabMenu.touchListener);

        return item;
    }
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
    @Override
    public final int getCount() {
        return labels.length;
    }

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
    @Override
    public final Object getItem(int i) {
        // Returns a newly built cell, not the label string.
        return createItemView(i);
    }

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
    @Override
    public final long getItemId(int i) {
        return i;
    }

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
    @Override
    public final View getView(int i, View view1,ViewGroup parent) {
        // The passed-in view is ignored and a new cell is built every time.
        return createItemView(i);
    }

}
