/*
 * Handles click, long click and selection events on the media list, and keeps the activity's
 * focusPosition, selectedMatch and list highlight in step. The row id is used to index
 * matchResults, and the position drives the focus and the highlight. A click on a valid result
 * does one of two things. In pick mode it returns the file's URI to the caller and finishes.
 * Otherwise it stores the file in the activity and posts message 303, or shows a toast when the
 * file is missing. A long click selects the result and opens dialog 1.
 */
package com.norbelia.android.player.app.media;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.norbelia.android.player.R;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.index.MediaIndexCache;
import com.norbelia.android.player.index.SearchResult;

import dalvik.system.VMRuntime;

import java.io.File;

final class ItemEventListener implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {

	final MediaActivity activity;

	ItemEventListener(MediaActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		Logger.verbose("<MediaActivity>", "onItemClick()...pos = " + position
				+ ", id = " + id);
		// A click is ignored unless the id falls in [0, size) and the entry there is non-null.
		if (activity.matchResults != null
				&& id < activity.matchResults.size() && id >= 0
				&& activity.matchResults.get((int) id) != null) {
			if (position >= 0 && position < activity.listView.getCount())
				activity.focusPosition = position;
			// This is a reference comparison, so clicking the result that is already selected
			// skips the redraw of the highlight.
			if (activity.selectedMatch != activity.matchResults.get((int) id)) {
				Logger.debug("<MediaActivity>",
						"#mSelectedMatch != mSearchResult.get((int) id)");
				activity.listAdapter.setSelectedPosition(position);
				activity.listAdapter.notifyDataSetChanged();
				activity.selectedMatch = (SearchResult) activity.matchResults
						.get((int) id);
			}
			if (activity.selectedMatch == null) {
				Logger.warn("<MediaActivity>",
						"onItemClick()/mSelectedMatch == null");
				return;
			}
			Logger.debug("<MediaActivity>", "#path="
					+ activity.selectedMatch.getPath() + "#name="
					+ activity.selectedMatch.getText());
			if (activity.pickMode) {
				Intent result = new Intent();
				result.setData(Uri.fromFile(new File(
						activity.selectedMatch.getPath(),
						activity.selectedMatch.getText())));
				result.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri
						.fromFile(new File(activity.selectedMatch.getPath(),
								activity.selectedMatch.getText())));
				activity.setResult(Activity.RESULT_OK, result);
				activity.finish();
			} else {
				File f = new File(activity.selectedMatch.getPath(),
						activity.selectedMatch.getText());
				// The file is handed on only if it still exists on disk at click time.
				if (f.exists()) {
					MediaIndexCache.interrupt();
					activity.selectedFile = f;
					// The file is stored first, so it is already set when message 303 is handled
					// 200 ms later.
					activity.sendEmptyMessageDelayed(303, 200L);
					// gcSoftReferences is a Dalvik runtime call that clears soft references, and
					// System.gc then asks for a collection.
					VMRuntime.getRuntime().gcSoftReferences();
					System.gc();
				} else {
					String msg;
					// The toast names the cause: an unmounted external storage is reported first,
					// otherwise the missing file's name is shown.
					if (!Device.isExternalStorageMounted()) {
						msg = activity
								.getString(R.string.tp_err_sdcard_unavailable);
					} else {
						msg = activity.getString(
								R.string.tp_status_file_not_exits, f.getName());
					}
					Toast.makeText(activity.getApplicationContext(), msg,
							Toast.LENGTH_SHORT).show();

					Logger.warn("<MediaActivity>", msg);
				}
			}
		}
	}

	@Override
	public final boolean onItemLongClick(AdapterView parent, View view,
			int position, long id) {
		Logger.verbose("<MediaActivity>", "onItemLongClick()...pos = "
				+ position + ", id = " + id);
		// The same validity guard applies here, but focusPosition moves only when the selection
		// changes to a different result.
		if (activity.matchResults != null
				&& id < activity.matchResults.size() && id >= 0
				&& activity.matchResults.get((int) id) != null) {
			if (activity.selectedMatch != activity.matchResults.get((int) id)) {
				Logger.debug("<MediaActivity>",
						"#mSelectedMatch != mSearchResult.get((int) id)");
				if (position >= 0 && position < activity.listView.getCount())
					activity.focusPosition = position;
				activity.listAdapter.setSelectedPosition(position);
				activity.listAdapter.notifyDataSetChanged();
				activity.selectedMatch = (SearchResult) activity.matchResults
						.get((int) id);
			}
			if (activity.selectedMatch == null) {
				Logger.warn("<MediaActivity>",
						"onItemLongClick()/mSelectedMatch == null");
				return false;
			} else {
				Logger.debug("<MediaActivity>", "#path="
						+ activity.selectedMatch.getPath() + "#name="
						+ activity.selectedMatch.getText());
				// Returning true consumes the long press, so no click follows; any invalid id
				// falls through to false.
				activity.showDialog(1);
				return true;
			}
		}
		return false;
	}

	@Override
	public final void onItemSelected(AdapterView parent, View view,
			int position, long id) {
		Logger.verbose("<MediaActivity>", "onItemSelected()...pos = " + position
				+ ", id = " + id);
		// The highlight follows keyboard or trackball selection, but selectedMatch is left
		// unchanged, so a later click still decides what is opened.
		if (position >= 0 && position < activity.listView.getCount())
			activity.focusPosition = position;
		activity.listAdapter.setSelectedPosition(position);
		activity.listAdapter.notifyDataSetChanged();
	}

	@Override
	public final void onNothingSelected(AdapterView parent) {
		Logger.debug("<MediaActivity>", "onNothingSelected()...");
		// -1 matches no position, which clears the highlight.
		activity.listAdapter.setSelectedPosition(-1);
		activity.listAdapter.notifyDataSetChanged();
	}
}
