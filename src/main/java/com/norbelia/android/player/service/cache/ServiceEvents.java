/*
 * Tells whether a handler message belongs to the cache service: 200 through 299 inclusive, so 201
 * does and 133 does not.
 */
package com.norbelia.android.player.service.cache;

/**
 * Messages of the cache service to the library screen: 201 a snapshot was loaded, 202 the list
 * needs redrawing.
 */
public final class ServiceEvents {
	public static boolean isServiceMessage(int what) {
		return what >= 200 && what <= 299;
	}
}
