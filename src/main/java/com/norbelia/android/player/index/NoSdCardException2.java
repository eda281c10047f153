package com.norbelia.android.player.index;

/**
 * Thrown by loadIndex and reload2 when external storage is not mounted or its root is missing.
 */
public final class NoSdCardException2 extends Exception {
    public NoSdCardException2() {
        super("No SDCard was found.");
    }
}
