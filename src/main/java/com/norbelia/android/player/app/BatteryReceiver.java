/*
 * Receives battery broadcasts, turns the level into a percentage, stores it on ConsoleActivity and
 * passes it on to the top bar.
 */
package com.norbelia.android.player.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Shows the battery level, in percent, in the top bar.
 */
final class BatteryReceiver extends BroadcastReceiver {
	final ConsoleActivity activity;

	BatteryReceiver(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		if ((level >= 0) && (scale > 0)) {
			// Integer division: level 45 of scale 50 gives 90. A missing level (-1) or a scale of
			// 0 is skipped, so the last shown value stays.
			activity.batteryLevel = level * 100 / scale;
			ConsoleActivity.callSetBatteryLevel(activity, activity.batteryLevel);
		}
	}
}
