/*
 * Checked exception with the fixed message "Serializing failed." and no cause.
 */
package com.norbelia.android.player.index;

public final class SerializationException extends Exception {
    public SerializationException() {
        super("Serializing failed.");
    }
}
