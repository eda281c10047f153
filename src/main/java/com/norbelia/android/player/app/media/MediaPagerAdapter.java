/*
 * Feeds the activity's pageViews list to a ViewPager and adds each page to the pager when it is
 * created. Creating page 0 or page 1 also runs the activity's list page or hot link page setup,
 * which runs again if that page is destroyed and created once more. Each page's view is its own
 * key, and no state is saved or restored.
 */
package com.norbelia.android.player.app.media;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.norbelia.android.player.device.Logger;

final class MediaPagerAdapter extends PagerAdapter {
	final MediaActivity activity;

	MediaPagerAdapter(MediaActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void destroyItem(View container, int position, Object object) {
		Logger.error("<MediaActivity>", "destroyItem: " + position);
		((ViewPager) container).removeView(activity.pageViews.get(position));
	}

	@Override
	public final void finishUpdate(View container) {
	}

	@Override
	public final int getCount() {
		return activity.pageViews.size();
	}

	@Override
	public final Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(activity.pageViews.get(position));
		// Positions other than 0 and 1 are only added, with no setup.
		switch (position) {
		case 0:
			activity.initListPage(container);
			break;
		case 1:
			activity.initHotLinkPage(container);
			break;
		}
		return activity.pageViews.get(position);
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		// The key returned by instantiateItem is the page view itself, so identity is the test.
		return view == object;
	}

	@Override
	public final void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public final Parcelable saveState() {
		return null;
	}

	@Override
	public final void startUpdate(View container) {
	}

}
