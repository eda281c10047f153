/*
 * Holds listing options: search keywords, a filter range index, and a sort mode with a reverse
 * flag. The constructor reads the sort mode and reverse flag from the "Expression" preferences,
 * and saveSettings writes them back; the keywords and range index live only in memory.
 * getComparator turns the sort settings into a Comparator, and getFilterItems turns the keywords
 * and range into FilterRule objects.
 */
package com.norbelia.android.player.index;

import android.content.Context;
import android.content.SharedPreferences;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.App;
import com.norbelia.android.player.device.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ExpressionSettings {
    private String keywords = "";
    private int filterRangeIndex = 0;
    /**
     * Defaults, also used with no App instance: mode 4 (folder path, then name), reversed.
     */
    private int sortMode = 4;
    private boolean sortReverse = true;

    public ExpressionSettings() {
        if (App.instance != null) {

            SharedPreferences preferences = App.instance.getSharedPreferences("Expression", Context.MODE_PRIVATE);
            sortMode = preferences.getInt("sort_mode", 4);
            sortReverse = preferences.getBoolean("sort_reverse", true);
        }
    }

    /**
     * Modes 0 to 4 select a comparator. Any other mode returns null, and the reverse flag is then
     * not applied.
     */
    public final Comparator getComparator() {
        Comparator cmp = null;
        switch (sortMode) {
            case 0:
                cmp = new NameComparator();
                break;
            case 1:
                cmp = new DateAddedComparator();
                break;
            case 2:
                cmp = new ExtensionComparator();
                break;
            case 3:
                cmp = new SizeComparator();
                break;
            case 4:
                cmp = new PathComparator();
                break;
        }
        return sortReverse && cmp != null ? Collections.reverseOrder(cmp) : cmp;
    }

    public final void setSortMode(int sort_mode) {
        this.sortMode = sort_mode;
    }

    public final int getSortMode() {
        return this.sortMode;
    }

    public final void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public final String getKeywords() {
        return this.keywords;
    }

    /**
     * Splits keywords on single spaces, so "a  b" gives the words a, empty and b, each becoming a
     * rule. When filterRangeIndex is above 0, a rule built from that entry of the filter range
     * resource array comes first, which the capacity of words.length + 1 allows for. Any
     * exception, such as an index past the array's end, is logged and null is returned.
     */
    public final FilterRule[] getFilterItems() {
        String[] words = keywords.split(" ");
        List list = new ArrayList(words.length + 1);
        try {
            if (filterRangeIndex > 0 && App.instance != null) {
                list.add(new FilterRule(App.instance.getResources()
                        .getStringArray(R.array.tp_dialog_filter_range_entriesvalue)[filterRangeIndex]));
            }
            for (int i = 0; i < words.length; i++) {
                list.add(new FilterRule(words[i]));
            }
            return (FilterRule[]) list.toArray(new FilterRule[list.size()]);
        } catch (Exception e) {
            Logger.error("<Expression>", "Exception: " + e.toString());
            return null;
        }
    }

    public final void setSortReverse(boolean sort_reverse) {
        this.sortReverse = sort_reverse;
    }

    /**
     * Only the sort mode and reverse flag are persisted; nothing is written without an App
     * instance.
     */
    public final void saveSettings() {
        if (App.instance != null) {
            SharedPreferences.Editor editor = App.instance.getSharedPreferences("Expression", Context.MODE_PRIVATE).edit();
            editor.putInt("sort_mode", sortMode);
            editor.putBoolean("sort_reverse", sortReverse);
            editor.commit();
        }
    }

}
