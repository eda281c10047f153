package com.norbelia.android.player.index;

/**
 * Thrown to indicate that a SDCard was not detected.
 * Thrown by loadIndex() and reload() when external storage is not mounted or its root is missing.
 */
public final class NoSdCardException extends Exception {

    /**
     * Constructs a new exception.
     */
    public NoSdCardException() {
        // The message is fixed, and this exception carries no other detail.
        super("No SDCard was found.");
    }

}
