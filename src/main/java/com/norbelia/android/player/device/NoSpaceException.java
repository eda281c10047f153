/*
 * Checked exception that carries only a message, so code that throws it from a write must catch it
 * or declare it.
 */
package com.norbelia.android.player.device;

/**
 * Thrown when the storage has not enough free space for a write.
 */
public final class NoSpaceException extends Exception {

    /**
     * Constructs a new exception.
     *
     * @param msg Error message describing the exception.
     */
    public NoSpaceException(String msg) {
        super(msg);
    }

}
