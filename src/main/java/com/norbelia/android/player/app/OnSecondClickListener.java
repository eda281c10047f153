/*
 * Dialog button callback holding one ConsoleActivity; whichever button fires, onClick only
 * dismisses the dialog and leaves the activity untouched.
 */
package com.norbelia.android.player.app;

import android.content.DialogInterface;

/**
 * The second of the five dialog button listeners ConsoleActivity keeps; nothing in the screen shows a
 * dialog with it yet, so it only closes the dialog.
 */
final class OnSecondClickListener implements DialogInterface.OnClickListener {
	final ConsoleActivity activity;

	OnSecondClickListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The which argument is ignored, so every button behaves the same.
		dialog.dismiss();
	}
}
