/*
 * Stand-in for the ViHome remote-play SDK (com.vihome.client): told when a renderer is found.
 */
package com.vihome.client;

public interface ViHomeDetectListener {
    void onViHomeDetected();
}
