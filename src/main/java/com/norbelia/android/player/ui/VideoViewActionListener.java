/*
 * Callbacks for a request to start or to stop playback.
 */
package com.norbelia.android.player.ui;

public interface VideoViewActionListener {

    public abstract void onPlayRequested();

    public abstract void onStopRequested();

}
