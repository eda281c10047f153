/*
 * Click handler for the rotation lock button. The lock flag and mode live in ConsoleActivity
 * statics, so they outlive a recreated activity instance within the same process.
 */
package com.norbelia.android.player.app;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.norbelia.android.player.R;

/**
 * Locks the screen in its current orientation, or lets it follow the sensor again.
 */
final class ScreenLockListener implements View.OnClickListener {
	final ConsoleActivity activity;

	ScreenLockListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		ConsoleActivity.screenLocked = !ConsoleActivity.screenLocked;
		if (ConsoleActivity.screenLocked) {
			// Locking keeps the orientation the screen is in now, so a device held sideways stays
			// in landscape until unlocked.
			ConsoleActivity.lockMode = ConsoleActivity.isLandscape(activity) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else {
			ConsoleActivity.lockMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		}
		// One call applies whichever mode was just chosen, locked or sensor, and the icon follows
		// the new flag.
		ConsoleActivity.restoreRotate(activity, ConsoleActivity.lockMode);
		activity.screenLockButton.setImageResource(ConsoleActivity.screenLocked ? R.drawable.tp_btn_screen_lock
				: R.drawable.tp_btn_screen_unlock);
		ConsoleActivity.callShowConsoleBar(activity);
	}
}
