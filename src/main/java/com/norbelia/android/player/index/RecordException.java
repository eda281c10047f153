/*
 * Checked exception with no message, cause or fields of its own.
 */
package com.norbelia.android.player.index;

public final class RecordException extends Exception {
}
