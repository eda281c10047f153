/*
 * Dialog button handler that asks its ConsoleActivity to finish at once, through
 * notifyFinishOnError(0), when OK is pressed.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;

/**
 * OK of the jni player's error dialog: finishes now instead of after 5 s.
 */
final class OkClickListener implements DialogInterface.OnClickListener {
	final ConsoleActivity activity;

	OkClickListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.notifyFinishOnError(0);
	}
}
