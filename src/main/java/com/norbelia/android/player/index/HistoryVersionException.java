/*
 * Thrown by HistoryList.readFrom when the stored version is not 1; carries that list.
 */
package com.norbelia.android.player.index;

public final class HistoryVersionException extends Exception {
    final HistoryList history;

    public HistoryVersionException(HistoryList history) {
        super("Different version detected.");
        this.history = history;
    }
}
