/*
 * Thrown by MediaIndex.readFrom when the stored version isn't 1; carries that index.
 */
package com.norbelia.android.player.index;

public final class IndexVersionException extends Exception {

	final MediaIndex index;

	public IndexVersionException(MediaIndex index) {
		super("Different version detected.");
		this.index = index;
	}
}
