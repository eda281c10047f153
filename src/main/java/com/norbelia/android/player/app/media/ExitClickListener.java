/*
 * Dialog callback on the media screen that ends the whole app rather than just closing the screen,
 * whichever button is pressed.
 */
package com.norbelia.android.player.app.media;

import android.content.DialogInterface;
import android.os.Process;

import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.index.HistoryBase;

/**
 * Any button saves history, finishes and kills this process. Saving must come first, since nothing
 * runs after killProcess.
 */
final class ExitClickListener implements DialogInterface.OnClickListener {

	final MediaActivity activity;

	ExitClickListener(MediaActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		HistoryBase.getInstance().save();
		activity.finish();
		int pid = Process.myPid();
		// The pid is logged before the kill, since the process ends at the next line and nothing
		// after it runs.
		Logger.verbose("<MediaActivity>", "killProcess(" + pid + ")");
		Process.killProcess(pid);
	}
}
