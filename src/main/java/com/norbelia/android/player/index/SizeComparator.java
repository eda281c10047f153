/*
 * Sorts search results smallest first by the byte count each one copied from the index.
 */
package com.norbelia.android.player.index;

import java.util.Comparator;

/**
 * Compares two {@link SearchResult} based on their size.
 */
final class SizeComparator implements Comparator {
    public final int compare(final Object arg1, final Object arg2) {
        SearchResult file1 = (SearchResult) arg1;
        SearchResult file2 = (SearchResult) arg2;
        int value = 0;
        // Orders ascending by getSize, returning -1, 0 or 1. Comparing instead of subtracting
        // avoids overflow on large values.
        if (file1.getSize() > file2.getSize()) {
            // Sizes 10 and 4 give 1 here, so the entry with size 4 comes first.
            value = 1;
        } else if (file1.getSize() < file2.getSize()) {
            value = -1;
        }
        return value;
    }
}
