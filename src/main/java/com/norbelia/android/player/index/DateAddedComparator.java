/*
 * Sorts search results oldest first by the timestamp each one copied from the index when it was
 * created.
 */
package com.norbelia.android.player.index;

import java.util.Comparator;

/**
 * Compares two {@link SearchResult} by their date added.
 */
final class DateAddedComparator implements Comparator {
    /**
     * Orders ascending by getDateAdded, and equal values return 0. Arguments that are not
     * SearchResult throw ClassCastException.
     */
    public final int compare(final Object arg1, final Object arg2) {
        SearchResult file1 = (SearchResult) arg1;
        SearchResult file2 = (SearchResult) arg2;
        int value = 0;
        // Comparing the long values rather than subtracting them keeps a large gap from
        // overflowing the int result, so 5 against 3 gives exactly 1.
        if (file1.getDateAdded() > file2.getDateAdded()) {
            value = 1;
        } else if (file1.getDateAdded() < file2.getDateAdded()) {
            value = -1;
        }
        return value;
    }
}
