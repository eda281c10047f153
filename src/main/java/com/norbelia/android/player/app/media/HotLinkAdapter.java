/*
 * Supplies a fixed set of hot link rows, each with an icon and a title, and draws the selected row
 * with its own layout. The constructor builds nine icon ids and reads the titles from a string
 * array. When the market link preference is on, the last icon and the last title are swapped for
 * the market entry. getView picks a layout from selectedIndex and reuses a recycled row only if it
 * was inflated from that same layout. It then decodes the row's icon again on every call and sets
 * the title, showing an empty one when no title exists.
 */
package com.norbelia.android.player.app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.AppPrefs;

final class HotLinkAdapter extends BaseAdapter {
	final MediaActivity activity;
	private final int selectedLayout;
	private final int normalLayout;
	/**
	 * Nine drawable ids, and getCount uses their length, so the list always has nine rows whatever
	 * the title array holds.
	 */
	private Integer[] icons;
	String[] titles;
	private Context context = null;
	private LayoutInflater inflater = null;

	/**
	 * -1 marks that no row is highlighted, because getView is never asked for a negative position.
	 */
	private int selectedIndex = -1;

	public HotLinkAdapter(MediaActivity act, Context context,
			LayoutInflater inflater) {
		activity = act;
		normalLayout = R.layout.tp_listitem_hotlink_default;
		selectedLayout = R.layout.tp_listitem_hotlink_selected;

		icons = new Integer[] { R.drawable.tp_hot_link_1,
				R.drawable.tp_hot_link_2, R.drawable.tp_hot_link_3,
				R.drawable.tp_hot_link_4, R.drawable.tp_hot_link_5,
				R.drawable.tp_hot_link_6, R.drawable.tp_hot_link_7,
				R.drawable.tp_hot_link_8, R.drawable.tp_hot_link_9 };
		titles = act.getResources().getStringArray(
				R.array.tp_hot_link_title_entries);
		this.context = context;
		this.inflater = inflater;
		if (AppPrefs.isMarketLinkEnabled()) {
			if (icons != null) {
				// Only the last slot is replaced, so the row count does not change.
				icons[icons.length - 1] = R.drawable.tp_hot_link_market;
			}
			if (titles != null) {
				// This needs the title array to have at least one entry, since it writes to the
				// index length - 1.
				titles[titles.length - 1] = activity
						.getString(R.string.tp_title_marekt_first_launch);
			}
		}
	}

	/**
	 * Only stores the index; the highlight appears the next time the list calls getView.
	 */
	public final void setSelectedPosition(int pos) {
		selectedIndex = pos;
	}

	@Override
	public final int getCount() {
		return icons.length;
	}

	@Override
	public final Object getItem(int position) {
		// Rows carry no data object or id, so every row is built from its position alone.
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int layoutId;
		if ((position == selectedIndex)) {
			layoutId = selectedLayout;
		} else {
			layoutId = normalLayout;
		}

		HotLinkHolder holder;
		// A recycled row is kept only when its holder was inflated from the layout now needed, so
		// a normal row never keeps the selected look. The cast relies on every row view carrying
		// the HotLinkHolder tag that is set just below.
		if (convertView == null
				|| ((HotLinkHolder) convertView.getTag()).layoutId != layoutId) {
			convertView = inflater.inflate(layoutId, parent, false);
			holder = new HotLinkHolder(this, convertView, layoutId);
			convertView.setTag(holder);
		} else {
			holder = (HotLinkHolder) convertView.getTag();
		}

		// Positions outside the icon range leave the row view unbound.
		if (position >= 0 && position <= holder.adapter.icons.length - 1) {
			if (holder.thumbnail != null) {
				ImageView thumbnail = holder.thumbnail;
				Context iconContext = holder.adapter.context;
				int iconId = holder.adapter.icons[position];
				Bitmap bitmap;
				if (iconContext == null) {
					bitmap = null;
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, so the icon uses
					// half the memory; the decode runs on every bind with no cache.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inPurgeable = true;
					options.inInputShareable = true;
					bitmap = BitmapFactory.decodeResource(
							iconContext.getResources(), iconId, options);
				}
				thumbnail.setImageBitmap(bitmap);
			}
			if (holder.title != null) {
				// The title falls back to an empty string when the array is null, too short or
				// holds a null entry; for example, with 8 titles, position 8 shows a blank title.
				holder.title
						.setText((holder.adapter.titles != null
								&& position >= 0
								&& position < holder.adapter.titles.length && holder.adapter.titles[position] != null ? holder.adapter.titles[position]
								: ""));
			}
		}
		return convertView;
	}

}
