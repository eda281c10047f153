/*
 * Copies one index entry's folder, file name, size and timestamp at creation, so sorting works on
 * fixed values. Thumbnail and resolution are read from MediaIndexCache on every call instead. The
 * rules it matched are kept so getHighlightedText can bold their words in the name.
 */
package com.norbelia.android.player.index;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.norbelia.android.player.device.FileInfoUtil;
import com.norbelia.android.player.device.PathUtils;

/**
 * One match of a search: an entry of MediaIndexCache, with the words it was found by.
 */
public final class SearchResult {
	private final int index;
	private final String path;
	private final String text;
	private final long size;
	private final long dateAdded;
	private final FilterRule[] rules;

	SearchResult(int index, FilterRule[] rules) {
		this.index = index;
		this.rules = rules;
		// Taken now, so a later change at the same index in MediaIndexCache does not show up in
		// these fields.
		path = MediaIndexCache.getPath(index);
		text = MediaIndexCache.getFileName(index);
		size = MediaIndexCache.getSize(index);
		dateAdded = MediaIndexCache.getTimestamp(index);
	}

	public int getIndex() {
		return index;
	}

	/** The folder. */
	public String getPath() {
		return path;
	}

	/** The file name. */
	public String getText() {
		return text;
	}

	public long getSize() {
		return size;
	}

	/** The modified time recorded in the index. */
	public long getDateAdded() {
		return dateAdded;
	}

	/** The cached thumbnail, or null while it is not loaded yet. */
	public Bitmap getThumbnail() {
		// Nothing is cached here: each call asks MediaIndexCache, so the thumbnail appears once
		// its snapshot has loaded.
		SnapshotInfo snapshot = MediaIndexCache.getSnapshot(index);
		return snapshot != null ? snapshot.thumbnail : null;
	}

	/** At least 1280x720. */
	public boolean isHd() {
		// Either side is enough: 1280x540 counts as HD, and so does 960x720.
		return MediaIndexCache.getSnapshotWidth(index) >= 1280 || MediaIndexCache.getSnapshotHeight(index) >= 720;
	}

	/** The file name with the search words in bold. */
	public CharSequence getHighlightedText() {
		SpannableString spannable = new SpannableString(text);
		// Normalized the same way as the keywords, so the words can be found in it.
		String name = PathUtils.normalize(text);
		// positions in the normalized name are those of the name unless lower case changed its length
		for (int r = 0; rules != null && name.length() == text.length() && r < rules.length; r++) {
			String word = rules[r] != null ? rules[r].keyword : "";
			// An empty word starts at -1 and adds no span. Each search resumes past the previous
			// match, so "aa" in "aaaa" is bolded at 0 and 2, never at 1.
			for (int at = word.length() == 0 ? -1 : name.indexOf(word); at >= 0; at = name.indexOf(word, at + word.length())) {
				spannable.setSpan(new StyleSpan(Typeface.BOLD), at, at + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}

	public CharSequence getSizeText() {
		return FileInfoUtil.formatSize(size);
	}

	public CharSequence getResolutionText() {
		return FileInfoUtil.formatResolution(MediaIndexCache.getSnapshotWidth(index), MediaIndexCache.getSnapshotHeight(index));
	}
}
