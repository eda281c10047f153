/*
 * Keeps the activity's header in step with the pager: the page dots, the mode (0 for page 0, 1 for
 * any other page), the title, the toolbar buttons and the search box.
 */
package com.norbelia.android.player.app.media;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.norbelia.android.player.R;
import com.norbelia.android.player.device.Logger;

final class PageChangeListener implements ViewPager.OnPageChangeListener {

	final MediaActivity activity;

	PageChangeListener(MediaActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageScrollStateChanged(int stateIndex) {

	}

	@Override
	public final void onPageScrolled(int position, float offset, int offsetPixels) {

	}

	@Override
	public final void onPageSelected(int index) {
		Logger.error("<MediaActivity>", "onPageSelected position:" + index);
		// Only the dot at the selected index is lit; this needs pointViews to have one entry per
		// page.
		for (int i = 0, num = activity.pointViews.size(); i < num; i++) {
			if (i == index) {
				activity.pointViews.get(i).setBackgroundResource(
						R.drawable.home_bottom_dian_on);
			} else {
				activity.pointViews.get(i).setBackgroundResource(
						R.drawable.home_bottom_dian);
			}
		}
		if (index == 0) {
			activity.mode = 0;
			activity.titleView.setText(R.string.tp_nav_localvideo_title);
			activity.layoutButton.setVisibility(View.VISIBLE);
			activity.searchButton.setVisibility(View.VISIBLE);
			activity.refreshButton.setVisibility(View.VISIBLE);
			if (activity.searchWasOpen) {
				activity.searchEdit.setVisibility(View.VISIBLE);
			}
		} else {
			activity.mode = 1;
			activity.titleView.setText(R.string.tp_nav_onlinevideo_title);
			activity.layoutButton.setVisibility(View.GONE);
			activity.searchButton.setVisibility(View.GONE);
			activity.refreshButton.setVisibility(View.GONE);
			// searchWasOpen records whether the search box was showing when page 0 was left, so
			// returning to page 0 shows it again.
			if (activity.searchEdit.isShown()) {
				activity.searchEdit.setVisibility(View.GONE);
				activity.searchWasOpen = true;
			} else {
				activity.searchWasOpen = false;
			}
		}
	}

}
