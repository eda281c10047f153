/*
 * An IOException with a fixed message, so any caller that catches IOException also catches it.
 */
package com.norbelia.android.player.index;

import java.io.IOException;

/**
 * Thrown to indicate that the device id could not be loaded.
 */
public final class EsnLoadException extends IOException {
    public EsnLoadException() {
        super("Loading esn failed.");
    }
}
