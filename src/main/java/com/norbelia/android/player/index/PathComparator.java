/*
 * Sorts search results by folder and then by file name, both compared without regard to case.
 */
package com.norbelia.android.player.index;

import java.util.Comparator;

/**
 * Compares two {@link SearchResult} based on their folder path and name.
 */
final class PathComparator implements Comparator {
    public final int compare(final Object arg1, final Object arg2) {
        SearchResult file1 = (SearchResult) arg1;
        SearchResult file2 = (SearchResult) arg2;
        // "/a/B" sorts before "/a/c" because case is ignored; only entries in the same folder fall
        // through to the name.
        int result = file1.getPath().compareToIgnoreCase(file2.getPath());
        // Path decides first. getText breaks ties only between entries with the same path, and
        // both comparisons ignore case.
        if (result == 0) {
            result = file1.getText().compareToIgnoreCase(file2.getText());
        }
        return result;
    }
}
