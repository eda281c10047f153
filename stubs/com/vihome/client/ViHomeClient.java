/*
 * Stand-in for the ViHome remote-play SDK (com.vihome.client): the connection to the remote
 * renderer, a device on the local network. This plain stand-in has one renderer that is always
 * reachable; the mode is "Local" until a detector sends playback to it.
 */
package com.vihome.client;

import android.content.Context;

public class ViHomeClient {
    String mode = "Local";

    public ViHomeClient(Context context) {
    }

    public boolean isAvailable() {
        return true;
    }

    /** "Local" or "Remote". */
    public String getMode() {
        return mode;
    }
}
