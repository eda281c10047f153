/*
 * Lazily created singleton built from one table: the constructor registers each MIME type with its
 * extensions, filling an ordered list and an extension-to-type map together. getSuggestion
 * combines that map with UriUtils and Device to choose a string resource.
 */
package com.norbelia.android.player.device;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.App;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Media types the player knows, by file extension, and the suggestion shown when an address
 * fails to open. Only extensions listed here are indexed by the scanner and get a per-extension
 * play mode.
 */
public final class ErrorMessages {

	private static ErrorMessages instance = null;

	/**
	 * Kept in registration order, so getExtensions lists extensions in the order the constructor
	 * adds them.
	 */
	private final ArrayList extensions = new ArrayList();
	private final HashMap mimeTypes = new HashMap();

	/**
	 * Each extension appears once in this table; a repeated one would be listed twice, and its
	 * later type would replace the earlier one in the map.
	 */
	private ErrorMessages() {
		add("video/mp4", "mp4", "m4v", "mov", "f4v");
		add("video/3gpp", "3gp", "3g2", "3gpp");
		add("video/x-msvideo", "avi", "divx", "xvid");
		add("video/x-matroska", "mkv");
		add("video/webm", "webm");
		add("video/x-flv", "flv", "hlv");
		add("video/x-ms-wmv", "wmv");
		add("video/x-ms-asf", "asf");
		add("video/mpeg", "mpg", "mpeg", "mpe", "vob", "dat");
		add("video/mp2t", "ts", "m2ts", "mts", "tp");
		add("video/vnd.rn-realvideo", "rm", "rmvb");
		add("video/ogg", "ogv");
		add("audio/mpeg", "mp3");
		add("audio/mp4", "m4a", "aac");
		add("audio/ogg", "ogg", "oga");
		add("audio/x-wav", "wav");
		add("audio/amr", "amr");
		add("audio/x-ms-wma", "wma");
		add("audio/flac", "flac");
		add("audio/x-ape", "ape");
		add("audio/midi", "mid", "midi");
	}

	private void add(String mimeType, String... exts) {
		for (String ext : exts) {
			extensions.add(ext);
			mimeTypes.put(ext, mimeType);
		}
	}

	/**
	 * synchronized, so two first callers cannot build two instances.
	 */
	public static synchronized ErrorMessages getInstance() {
		if (instance == null) {
			instance = new ErrorMessages();
		}
		return instance;
	}

	/**
	 * Known extensions, in lower case.
	 */
	public ArrayList getExtensions() {
		// A fresh copy on each call, so callers may change the returned list without touching the
		// table.
		return new ArrayList(extensions);
	}

	/**
	 * @param extension extension as written, any case
	 * @return the MIME type, or null for an unknown extension
	 */
	public String getMimeType(String extension) {
		// Keys are stored in lower case, so the lookup is lower-cased too; getMimeType("MKV")
		// gives video/x-matroska.
		return extension == null ? null : (String) mimeTypes.get(extension.toLowerCase());
	}

	/**
	 * What the user can try after the address failed to open: check the network (network address
	 * without an active network), wait or change the engine (network address), or change the
	 * engine (local file of a known type). Null when there is nothing to suggest.
	 */
	public String getSuggestion(String url) {
		if (url == null || url.length() == 0 || App.context == null) {
			return null;
		}
		int id;
		// A scheme separator after the first character, without the file scheme, counts as a
		// network address; a plain path or a file url goes to the local branch.
		if (url.indexOf("://") > 0 && !url.startsWith("file://")) {
			id = Device.hasActiveNetwork() ? R.string.tp_suggestion_server : R.string.tp_suggestion_network;
		} else {
			String path = UriUtils.getFilePath(url);
			// A local file that is gone, or whose extension is not in the table (a .txt file, for
			// example), gets null.
			if (path == null || !new File(path).exists() || getMimeType(UriUtils.getExtension(path)) == null) {
				return null;
			}
			id = R.string.tp_suggestion_engine;
		}
		// App.context was checked for null at the top, so it is set here.
		return App.context.getString(id);
	}
}
