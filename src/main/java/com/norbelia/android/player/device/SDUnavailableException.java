/*
 * Checked exception that carries only a message; like NoSpaceException, callers must catch it or
 * declare it.
 */
package com.norbelia.android.player.device;

/**
 * Thrown when the SD card is not mounted or cannot be written.
 */
public final class SDUnavailableException extends Exception {

    /**
     * Constructs a new exception.
     *
     * @param msg Error message describing the exception.
     */
    public SDUnavailableException(String msg) {
        super(msg);
    }

}
