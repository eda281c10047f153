/*
 * Checked exception with a fixed message; unlike EsnLoadException it is not an IOException.
 */
package com.norbelia.android.player.index;

/**
 * Thrown to indicate that the device id could not be saved.
 */
public final class EsnSaveException extends Exception {
    public EsnSaveException() {
        super("Saving esn failed.");
    }
}
