/*
 * Click handler that has ConsoleActivity apply its static screenMode to the video size, then shows
 * the console bar again so the controls stay up.
 */
package com.norbelia.android.player.app;

import android.view.View;

/**
 * Steps the screen size mode.
 */
final class ScreenButtonListener implements View.OnClickListener {
	final ConsoleActivity activity;

	ScreenButtonListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		ConsoleActivity.adjustScreenSize(activity, ConsoleActivity.screenMode);
		ConsoleActivity.callShowConsoleBar(activity);
	}
}
