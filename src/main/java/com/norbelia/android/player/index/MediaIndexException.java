/*
 * Checked exception without a message, declared by MediaScanner.loadIndex.
 */
package com.norbelia.android.player.index;

public final class MediaIndexException extends Exception {

    public MediaIndexException() {
    }
}
