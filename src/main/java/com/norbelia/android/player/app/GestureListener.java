/*
 * Turns touches on the playback screen into control toggles, seeks, volume changes and brightness
 * changes through ConsoleActivity's static helpers.
 */
package com.norbelia.android.player.app;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A tap shows or hides the controls. A horizontal scroll seeks by the whole swipe from where it
 * began; a vertical one changes the volume on the right half of the screen and the brightness on
 * the left half. Scroll distances are previous minus current, so they are negated: a move right
 * seeks forward and a move up raises.
 */
final class GestureListener extends GestureDetector.SimpleOnGestureListener {
	final ConsoleActivity activity;

	GestureListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onDown(MotionEvent e) {
		// Returning true on down lets the detector go on to deliver the scroll and tap events.
		return true;
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent e) {
		if ((activity.controlPopup != null) && activity.controlPopup.isShowing()) {
			ConsoleActivity.callHideControls(activity, true);
			activity.dismissMediaInfoPopup();
		} else {
			ConsoleActivity.callShowConsoleBar(activity);
			activity.showMediaInfo(5000);
		}
		return true;
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Seeking needs a mostly horizontal move; equal distances go to volume or brightness.
		if (Math.abs(distanceX) > Math.abs(distanceY)) {
			ConsoleActivity.markSeeking(activity);
			// With a start event the offset is the whole swipe: down at x 100 and now at x 400
			// gives +300. Without one, only this step's negated distance is used.
			ConsoleActivity.seekByScroll(activity, (e1 != null) ? e2.getX() - e1.getX() : -distanceX);
		} else if ((e1 != null) && (e1.getX() > ConsoleActivity.screenWidth / 2)) {
			ConsoleActivity.adjustVolumeByScroll(activity, -distanceY);
		} else {
			ConsoleActivity.adjustBrightnessByScroll(activity, -distanceY);
		}
		return true;
	}
}
