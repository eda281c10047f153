/*
 * Fills a FloatingListDialog's list with one text row per label. Each row is inflated from the
 * dialog's itemLayoutId, and its label goes into the R.id.source_label view. An ItemViewHolder
 * kept in the view's tag saves the lookup when a row is reused.
 */
package com.norbelia.android.player.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norbelia.android.player.R;

public final class FloatingListAdapter extends BaseAdapter {

    final FloatingListDialog dialog;
    String[] items;
    LayoutInflater inflater;
    int itemIds[];

    public FloatingListAdapter(FloatingListDialog dialog, LayoutInflater inflater, String itemLabels[]) {
        super();
        this.dialog = dialog;
        this.inflater = inflater;
        items = itemLabels;
        itemIds = null;
    }

    @Override
    public final int getCount() {
        // The count is the length of the label array, so a null array throws here.
        return items.length;
    }

    @Override
    public final Object getItem(int i) {
        return items[i];
    }

    @Override
    public final long getItemId(int i) {
        // The id is the position itself, so it stays stable only while the label array is
        // unchanged.
        return i;
    }

    @Override
    public final View getView(int i, View view,ViewGroup parent) {
        View viewRef = view;
        ItemViewHolder h;
        // If the check fails, a fresh row is inflated and given a new holder, so every row this
        // method returns carries a holder whose label is set below.
        if(viewRef != null && viewRef.getId() == dialog.itemLayoutId) {
            h = (ItemViewHolder) viewRef.getTag();
        } else {
            // attachToRoot is false because the list adds the row to its parent itself.
            viewRef = inflater.inflate(dialog.itemLayoutId, parent, false);
            h = new ItemViewHolder(dialog);
            h.label = (TextView) viewRef.findViewById(R.id.source_label);
            viewRef.setTag(h);
        }
        h.label.setText(items[i]);
        return viewRef;
    }

}
