/*
 * Holds the views of one result row and binds a SearchResult into them. Each text or image is
 * written only when its hash or value differs from the one last written by this holder, which
 * avoids needless redraws on recycled rows. Any view the layout lacks is null and is skipped. The
 * face overlay comes from the adapter's shared bitmaps. The duration and last-exit fields come
 * from the play history entry for the file's full path, and the duration falls back to the index
 * snapshot time.
 */
package com.norbelia.android.player.app.media;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbelia.android.player.R;
import com.norbelia.android.player.device.FileInfoUtil;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.index.HistoryBase;
import com.norbelia.android.player.index.HistoryRecord;
import com.norbelia.android.player.index.MediaIndexCache;
import com.norbelia.android.player.index.SearchResult;

import java.util.concurrent.ConcurrentHashMap;

public final class MatchHolder {

	public final ImageView faceView;
	public final ImageView thumbnail;// ThumbView
	public final TextView fileName;// NameView
	public final TextView fileSize;// SizeView
	public final TextView pictureSize;// PictureSize
	public final TextView playDuration;// PlayDuration
	public final TextView statusView;
	public final TextView lastExit;// LastExitView
	public final int layoutId;
	/**
	 * Starts at -1, and the hash fields below do too, to mark that nothing has been written yet.
	 */
	private long cachedDuration;
	private int thumbHash;
	private int nameHash;
	private int lastHash;
	private int pathHash;
	private int faceHash;
	private int backgroundHash;
	private int sizeHash;
	private int pictureSizeHash;
	private int exitHash;
	final MatchAdapter adapter;

	public MatchHolder(final MatchAdapter adapter, View itemView, int layoutId) {
		this.adapter = adapter;
		this.layoutId = layoutId;
		
		thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
		faceView = (ImageView) itemView.findViewById(R.id.thumbnail_face);
		fileName = (TextView) itemView.findViewById(R.id.filename);
	
		fileSize = (TextView) itemView.findViewById(R.id.info_filesize);
		pictureSize = (TextView) itemView.findViewById(R.id.info_pictuire_size);
		playDuration = (TextView) itemView.findViewById(R.id.info_play_duaration);
		lastExit = (TextView) itemView.findViewById(R.id.info_last_exit);
		statusView = null;
		thumbHash = -1;
		nameHash = -1;
		lastHash = -1;
		pathHash = -1;
		sizeHash = -1;
		pictureSizeHash = -1;
		faceHash = -1;
		backgroundHash = -1;
		cachedDuration = -1;
		exitHash = -1;
	}

	public final void bind(final SearchResult result, final int itemPosition) {
		if (result == null) {
			return;
		}
		if (this.faceView != null) {
			// HD results get the tagged face and all other results the plain one; both come from
			// the adapter's cache, so rows share the same bitmap objects.
			if (result.isHd()) {
				faceView.setImageBitmap(MatchAdapter.getHdFace(adapter));
			} else {
				faceView.setImageBitmap(adapter.getAlphaFace());
			}
			faceView.setBackgroundResource(MatchAdapter.audioFrames[MatchAdapter.getMediaType(result)]);

		}
		if (thumbnail != null) {
			Bitmap newBitmap = result.getThumbnail();
			// When the result has no thumbnail, the view keeps whatever it showed before, which on
			// a recycled row can be an earlier item's image.
			if (newBitmap != null) {
				int bitmapHashCode = newBitmap.hashCode();
				if (thumbHash != bitmapHashCode) {
					thumbnail.setImageBitmap(newBitmap);
					thumbHash = bitmapHashCode;
					Logger.verbose("<MatchAdapter>", "updateView()/"
							+ result.getText() + ", new Bitmap");
				} else {
					Logger.verbose("<MatchAdapter>", "updateView()/"
							+ result.getText()
							+ ", keep old Bitmap (new is same)");
				}
			} else {
				Logger.verbose("<MatchAdapter>", "updateView()/"
						+ result.getText()
						+ ", keep old Bitmap (new is null)");
			}
			thumbnail.setBackgroundResource(MatchAdapter.audioFrames[MatchAdapter.getMediaType(result)]);
		}
		if (fileName != null) {
			// toString drops any styling spans from the highlighted text, so the row shows plain
			// text.
			String highlightedName = result.getHighlightedText().toString();
			// The number is 1-based; for example, position 0 with "a.mp4" shows "1.a.mp4".
			String name = Integer.toString(itemPosition + 1) + "."
					+ highlightedName;
			int highlightedNameHashCode = name.hashCode();
			if (nameHash != highlightedNameHashCode) {
				fileName.setText(name);
				nameHash = highlightedNameHashCode;
			}
		}
		if (fileSize != null) {
			String size = result.getSizeText().toString();
			int sizeHashCode = size.hashCode();
			if (sizeHash != sizeHashCode) {
				fileSize.setText(size);
				sizeHash = sizeHashCode;
			}
		}
		if (pictureSize != null) {
			String pixels = result.getResolutionText().toString();
			int pixelsHashCode = pixels.hashCode();
			if (pictureSizeHash != pixelsHashCode) {
				pictureSize.setText(pixels);
				pictureSizeHash = pixelsHashCode;
			}
		}

		// This key must match the history map's keys, for example "/sdcard/Movies/a.mp4".
		String path = result.getPath()+"/"+result.getText();
		ConcurrentHashMap historyMap = HistoryBase.getInstance().getHistoryMap();
		HistoryRecord history;
		if (historyMap != null) {
			history = (HistoryRecord) historyMap.get(path);
		} else {
			Logger.warn("<MatchAdapter>", "historyMap is null");
			history = null;
		}
		if(playDuration!=null){
			long duration;
			// A positive history duration wins; otherwise the snapshot time is divided by 1000, so
			// 95000 becomes 95.
			if (history != null && history.duration>0) {
				duration = history.duration;
			}else {
				duration = MediaIndexCache.getSnapshotTime(result.getIndex()) / 1000;
			}
			// The value itself is compared here rather than a hash.
			if(cachedDuration!=duration){
				playDuration.setText(FileInfoUtil.formatTotalDuration(duration));
				cachedDuration = duration;
			}
		}
		
		long now = System.currentTimeMillis();
		if (lastExit != null) {
			String lastExitText="";
			// Only timestamps between 0 and the current time give text; a zero or future timestamp
			// leaves the field empty.
			if(history!=null && history.timestamp>0 &&history.timestamp<now){
				lastExitText = FileInfoUtil.formatTime(history.timestamp);
				String percent = null;
				// The percent is position / duration; for example, 30 of 120 gives 0.25 for
				// formatPercent.
				if (history != null && history.position>=0
						&& history.duration>0)
					percent = FileInfoUtil
							.formatPercent((float) history.position
									/ (float) history.duration);
				// the percentage replaces the time only when both are present
				if (lastExitText != null && lastExitText.length() != 0
						&& percent != null && percent.length() != 0) {
					lastExitText = percent;
				}
			}
			// The empty string is also written when its hash differs, which clears text left from
			// an earlier item.
			int lastExitTextHash = lastExitText.hashCode();
			if (exitHash != lastExitTextHash) {
				lastExit.setText(lastExitText);
				exitHash = lastExitTextHash;
			}
		}
	}
}
