package com.norbelia.android.player.index;

import java.util.Comparator;

/**
 * Compares two {@link SearchResult} based on their name.
 */
final class NameComparator implements Comparator {
    public final int compare(final Object arg1, final Object arg2) {
        SearchResult file1 = (SearchResult) arg1;
        SearchResult file2 = (SearchResult) arg2;
        // Orders by getText ignoring case, so names that differ only in case compare equal.
        return file1.getText().compareToIgnoreCase(file2.getText());
    }
}
