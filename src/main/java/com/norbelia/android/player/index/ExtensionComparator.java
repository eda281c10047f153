/*
 * Sorts search results by the extension that FileInfoUtil.getExtension takes from each file name,
 * ignoring case.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.device.FileInfoUtil;

import java.util.Comparator;

/**
 * Compares two {@link SearchResult} based on the extension of their name.
 */
final class ExtensionComparator implements Comparator {
    public final int compare(final Object arg1, final Object arg2) {
        SearchResult file1 = (SearchResult) arg1;
        SearchResult file2 = (SearchResult) arg2;
        // Only the extension of getText decides the order, ignoring case. Different names with the
        // same extension compare equal, so their relative order is left to the sort.
        String extension1 = FileInfoUtil.getExtension(file1.getText());
        String extension2 = FileInfoUtil.getExtension(file2.getText());
        // Case is folded char by char before comparing, so "avi" sorts before "MKV" just as it
        // sorts before "mkv".
        return extension1.compareToIgnoreCase(extension2);
    }
}
