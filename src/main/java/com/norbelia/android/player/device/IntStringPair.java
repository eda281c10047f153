/*
 * Pairs an int position with a text string; both fields are package-private and mutable.
 */
package com.norbelia.android.player.device;

/**
 * 整数-字符串对.
 * 
 */
final class IntStringPair {
	int position;

	String text;

	IntStringPair(int pos, String text) {
		this.position = pos;
		this.text = text;
	}
}
