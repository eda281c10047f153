/*
 * Caches one hot link row's thumbnail and title views together with the layout id it was inflated
 * from; either view is null when the layout lacks that id.
 */
package com.norbelia.android.player.app.media;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbelia.android.player.R;

public final class HotLinkHolder {

	public ImageView thumbnail;
	public TextView title;
	public int layoutId;
	final HotLinkAdapter adapter;

	public HotLinkHolder(final HotLinkAdapter adapter, View itemView,
			int layoutId) {
		this.adapter = adapter;
		this.layoutId = layoutId;

		thumbnail = (ImageView) itemView.findViewById(R.id.hot_link_thumb);
		title = (TextView) itemView.findViewById(R.id.hot_link_title);
	}

}
