package com.norbelia.android.player.index;

/**
 * Thrown to indicate that an error has occurred.
 */
public final class AppException extends Exception {

    /**
     * Constructs a new exception.
     *
     * @param msg Error message describing the exception.
     */
    public AppException(String msg) {
        // The message passes unchanged to Exception and is returned by getMessage.
        super(msg);
    }

}
