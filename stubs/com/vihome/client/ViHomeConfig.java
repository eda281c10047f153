/*
 * Stand-in for the ViHome remote-play SDK (com.vihome.client): the switch that turns the remote
 * renderer feature on.
 */
package com.vihome.client;

public final class ViHomeConfig {
    public static boolean enabled = true;
}
