/*
 * Turns a list of SearchResult items into list rows, binding each row through MatchHolder. The
 * style value 0 or 1 picks one of two layout pairs, and the selected position uses the selected
 * layout of that pair. The adapter also owns bitmaps shared by all its rows. One is a blank
 * alpha-only face sized to the thumbnail dimensions, and the other is an HD variant of it with a
 * tag drawn in the top right corner. Both are built lazily and cached. getMediaType gives each row
 * an index into audioFrames for its background frame.
 */
package com.norbelia.android.player.app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.App;
import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.device.FileInfoUtil;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.index.SearchResult;

import java.util.List;

public final class MatchAdapter extends BaseAdapter {

	/**
	 * The list is held by reference and read on every call, so changes to it show once the list
	 * redraws.
	 */
	private final List items;
	private final LayoutInflater mInflater;
	/**
	 * Both layout arrays are indexed by style, so style must be 0 or 1, or getView throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] defaultLayouts = {
			R.layout.tp_listitem_icon_default,
			R.layout.tp_listitem_digest_default };
	private static final int[] selectedLayouts = {
			R.layout.tp_listitem_icon_selected,
			R.layout.tp_listitem_digest_selected };

	private int selectedPosition = -1;
	private int style = 0;

	/**
	 * Indexed by getMediaType, which returns 0 to 2, so the array needs three entries.
	 */
	final static int[] audioFrames = { R.drawable.tp_frame_audio, R.drawable.tp_frame_audio, R.drawable.tp_frame_audio, };

	public MatchAdapter(LayoutInflater inflater, List items) {
		this.mInflater = inflater;
		this.items = items;
		alphaFace = null;
	}

	private Bitmap alphaFace = null;
	/**
	 * These caches are shared by every MatchHolder of this adapter; they are package-private so
	 * getHdFace can fill them.
	 */
	Bitmap hdFace = null;
	Bitmap hdTag = null;

	// 2 = video, 1 = audio, 0 = anything else
	static int getMediaType(SearchResult result) {
		String mimeType = FileInfoUtil.getMimeType(result.getText());
		// getMimeType must return non-null here, since startsWith is called on its result
		// directly.
		return mimeType.startsWith("video/") ? 2 : mimeType.startsWith("audio/") ? 1 : 0;
	}

	// Builds the alpha face with the HD tag drawn in its top right corner, once.
	static Bitmap getHdFace(MatchAdapter adapter) {
		Bitmap watermarked = null;
		// The face is built only while hdFace is null; if the face or the tag is missing, hdFace
		// stays null and the build is tried again on the next call.
		if (adapter.hdFace == null) {
			Bitmap face = adapter.getAlphaFace();
			if (adapter.hdTag == null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inInputShareable = true;
				// the tag is decoded with default options
				adapter.hdTag = BitmapFactory.decodeResource(
						App.context.getResources(), R.drawable.tp_hd_icon);
				if (adapter.hdTag == null) {
					Logger.warn("<MatchAdapter>", "loadHdTag() failed");
				}
			}
			if (face != null && adapter.hdTag != null) {
				Bitmap tag = adapter.hdTag;
				Logger.debug("<ImageUtil>", "createWatermarkBitmap()...");
				if (face == null) {
					Logger.debug("<ImageUtil>",
							"createWatermarkBitmap() failed: invalid src");
				} else {
					int width = face.getWidth();
					int height = face.getHeight();
					int tagWidth = tag.getWidth();
					// The output is ARGB_8888 so the coloured tag can be drawn over the alpha-only
					// face.
					watermarked = Bitmap.createBitmap(width, height,
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(watermarked);
					canvas.drawBitmap(face, 0.0F, 0.0F, null);
					// The tag sits at the top edge flush with the right side; for example, a
					// 200-pixel face with a 48-pixel tag puts the tag at x = 152, y = 0.
					canvas.drawBitmap(tag, width - tagWidth, 0.0F, null);
					canvas.save(Canvas.ALL_SAVE_FLAG);
					canvas.restore();
				}
				adapter.hdFace = watermarked;
			} else {
				Logger.warn("<MatchAdapter>", "createHdFace()/Failed");
			}
			if (adapter.hdFace == null) {
				Logger.warn("<MatchAdapter>", "createHdFace()/Failed");
			}
		}
		return adapter.hdFace;
	}

	final Bitmap getAlphaFace() {
		if (alphaFace != null) {
			return alphaFace;
		} else {
			// The face uses the configured thumbnail size when both dimensions are positive,
			// otherwise 200 x 160. Once cached, it is not resized if those dimensions change
			// later.
			if (ApiUrls.thumbWidth > 0 && ApiUrls.thumbHeight > 0) {
				alphaFace = Bitmap.createBitmap(ApiUrls.thumbWidth, ApiUrls.thumbHeight,
						Bitmap.Config.ALPHA_8);
			} else {
				alphaFace = Bitmap.createBitmap(200, 160,
						Bitmap.Config.ALPHA_8);
			}
			if (alphaFace == null)
				Logger.warn("<MatchAdapter>", "createAlphaFace()/Failed");
			return alphaFace;
		}
	}

	/**
	 * Does not redraw; the new layout pair takes effect the next time rows are bound.
	 */
	public final void setStyle(int style) {
		this.style = style;
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return true;
	}

	public final void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		// Only the upper bound is checked here; getView checks that the position is not negative
		// before calling this.
		return position < items.size() ? items.get(position) : null;
	}

	@Override
	public final long getItemId(int position) {
		// The row id equals the position.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// An out-of-range position is logged, and the view passed in is returned as given.
		if (items.size() > 0 && position < items.size() && position >= 0) {
			SearchResult item = (SearchResult) getItem(position);

			int layoutId;
			if ((position == selectedPosition)) {
				layoutId = selectedLayouts[style];
			} else {
				layoutId = defaultLayouts[style];
			}

			MatchHolder holder;
			// A recycled row is reused only if it was inflated from the same layout, so switching
			// style or selection inflates a fresh row.
			if (convertView == null
					|| ((MatchHolder) convertView.getTag()).layoutId != layoutId) {
				convertView = mInflater.inflate(layoutId, parent, false);
				holder = new MatchHolder(this, convertView, layoutId);
				convertView.setTag(holder);
			} else {
				holder = (MatchHolder) convertView.getTag();
			}
			holder.bind(item, position);
		} else {
			Logger.warn("<MatchAdapter>", "getView() /" + "mItems.size() = "
					+ items.size() + ", position = " + position
					+ ", so just return convertView");
		}
		return convertView;

	}

	@Override
	public final boolean isEnabled(int position) {
		return true;
	}

}
