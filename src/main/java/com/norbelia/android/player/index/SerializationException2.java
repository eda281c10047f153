package com.norbelia.android.player.index;

/**
 * Fixed message; no cause is attached.
 */
public final class SerializationException2 extends Exception {

	public SerializationException2() {
		super("Serializing failed.");
	}
}
