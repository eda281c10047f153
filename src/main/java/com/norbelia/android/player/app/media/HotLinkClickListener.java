/*
 * List click handler for the media screen's hot links; it highlights the tapped row, then opens
 * the linked page through BrowserLauncher, taking the first route that is available.
 */
package com.norbelia.android.player.app.media;

import android.view.View;
import android.widget.AdapterView;

import com.norbelia.android.player.manager.BrowserLauncher;

/**
 * Marks the tapped hot link as selected, then tries the special page, then the pad browser, then
 * the mini browser.
 */
final class HotLinkClickListener implements AdapterView.OnItemClickListener {

	final MediaActivity activity;

	HotLinkClickListener(MediaActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// The adapter is told of the change so the highlighted row is redrawn at once.
		activity.hotLinkAdapter.setSelectedPosition(position);
		activity.hotLinkAdapter.notifyDataSetChanged();

		// When the special page is unsupported, the normal URL for this position is opened
		// instead.
		if (MediaActivity.isExtraHotLink(position)) {
			// Only an extra hot link with a supported special page returns here; every other case
			// goes on to the browser checks.
			if (BrowserLauncher.getInstance().isSpecialPageSupported()) {
				BrowserLauncher.getInstance().openSpecialPage(activity);
				return;
			}
		}
		// The pad browser is preferred when both browsers are installed.
		if (BrowserLauncher.getInstance().isPackageInstalled("com.tiantianpad.android.browser")) {
			// Both browser branches open the same getHotLinkUri(position) and differ only in the
			// package name.
			BrowserLauncher.getInstance().openUrl(
					activity,
					"com.tiantianpad.android.browser",
					MediaActivity.getHotLinkUri(position));
		} else if (BrowserLauncher.getInstance().isPackageInstalled("com.tiantianmini.android.browser")) {
			BrowserLauncher.getInstance().openUrl(
					activity,
					"com.tiantianmini.android.browser",
					MediaActivity.getHotLinkUri(position));
		} else {
			// With neither browser installed, BrowserLauncher decides what the user is shown.
			BrowserLauncher.getInstance().handleNoBrowser(activity);
		}
	}

}
