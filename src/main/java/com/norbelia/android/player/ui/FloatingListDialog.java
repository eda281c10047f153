/*
 * A floating dialog that shows labels in a list through FloatingListAdapter. The layout given to
 * the constructor must contain an AbsListView with id floating_dialog_view. The constructor builds
 * the adapter. onCreate attaches the adapter, the starting selection and an item click listener
 * tied to this dialog. A press that no view inside handles cancels the dialog.
 */
package com.norbelia.android.player.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.AbsListView;

import com.norbelia.android.player.R;

public final class FloatingListDialog extends Dialog {

    private FloatingListAdapter adapter;
    DialogInterface.OnClickListener itemClickListener;
    private AbsListView listView;
    private int layoutId;
    /**
     * Never assigned in this class, so the list starts at position 0.
     */
    private int selectedPosition;
    int itemLayoutId;


    public FloatingListDialog(Context ctx, int dialogLayoutId, String[] itemLabels, OnClickListener listener) {
        super(ctx, R.style.tp_theme_floating_dialog);
        layoutId = dialogLayoutId;
        itemLayoutId = R.layout.tp_floating_dialog_list_item;
        adapter = new FloatingListAdapter(this, getLayoutInflater(), itemLabels);
        itemClickListener = listener;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        setContentView(layoutId);
        listView = (AbsListView)findViewById(R.id.floating_dialog_view);
        // If the layout lacks that view, the dialog still shows, but with no list, adapter or
        // click handling.
        if(listView != null) {
            listView.setAdapter(adapter);
            listView.setSelection(selectedPosition);
            listView.setOnItemClickListener(new FloatingListItemClickListener(this));
            listView.setFocusable(true);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        // Dialog routes only touches that no inner view consumed to this method, so a press on a
        // list row reaches the list instead of cancelling the dialog.
        if(e.getAction() == MotionEvent.ACTION_DOWN) {
            cancel();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void show() {
        super.show();
    }

}
