/*
 * Runs on the Timer thread and only posts message 200 to the activity's mainHandler, moving the
 * load-finish step onto the handler's thread.
 */
package com.norbelia.android.player.app.main;

import java.util.TimerTask;

final class LoadFinishTask extends TimerTask {
	final MainActivity activity;

	LoadFinishTask(MainActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.mainHandler.sendMessage(this.activity.mainHandler.obtainMessage(
				200, null));
	}
}
