/*
 * Stand-in for the ViHome remote-play SDK (com.vihome.client): the remote renderer's reports.
 */
package com.vihome.client;

public interface ViHomeStatusListener {
    /** Position of the remote playback, ms. */
    void onProcessUpdate(long position);

    /** "Playing", "Paused" or "Stopped". */
    void onStatusUpdate(String status);

    void onErrorEventUTF8(byte[] message);
}
