/*
 * Plain holder of one video's fields; toString joins them with commas in the order id, title, MIME
 * type, path and thumbnail path.
 */
package com.norbelia.android.player.device;

/**
 * One video row of the MediaStore, with the path of its thumbnail when the MediaStore has one.
 */
public final class VideoEntry {
	public String path;
	public String mimeType;
	public String title;
	public int id;
	public String thumbnailPath;

	public String toString() {
		return id + ", " + title + ", " + mimeType + ", " + path + ", " + thumbnailPath;
	}
}
