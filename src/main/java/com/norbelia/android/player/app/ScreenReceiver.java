/*
 * Broadcast receiver that records screen off and on in a static flag of ConsoleActivity; any other
 * action leaves the flag as it was.
 */
package com.norbelia.android.player.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps ConsoleActivity.screenOff, which onResume reads before resuming a suspended program.
 */
final class ScreenReceiver extends BroadcastReceiver {
	final ConsoleActivity activity;

	ScreenReceiver(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// equals is called on the constant, so an intent with a null action matches neither branch
		// instead of throwing.
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			ConsoleActivity.screenOff = true;
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			ConsoleActivity.screenOff = false;
		}
	}
}
