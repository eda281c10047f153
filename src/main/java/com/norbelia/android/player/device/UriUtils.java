/*
 * Static helpers that split a media address into path, host and extension, match it against a
 * fixed site table, derive the key and id it is remembered under, and follow HTTP redirects.
 * identifySite and isKnownSiteUrl rest on findSite and the key it returns, while getUrlKey and
 * getMediaId strip the query only when a site key is passed in. resolveRedirect is the only method
 * that goes to the network, and it blocks on each hop.
 */
package com.norbelia.android.player.device;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Addresses of the media: local paths, content uris and the online sites the player knows. A
 * site key reads "site/client/format", e.g. "youku/ipad/m3u8".
 */
public final class UriUtils {

	/**
	 * Known sites: key, host (the address's host is it or ends with "." + it), text the address
	 * must hold (the stream format), and whether the key is a live source that needs the jni
	 * engine. The first match wins, so the more specific rows come first.
	 */
	private static final Object[][] sites = new Object[][] {
			{ "pptv_tv/ipad/m3u8", "live.pptv.com", "m3u8", Boolean.TRUE },
			{ "pptv/ipad/m3u8", "pptv.com", "m3u8", Boolean.FALSE },
			{ "sohu_tv/ipad/m3u8", "tv.sohu.com", "m3u8", Boolean.TRUE },
			{ "doplive/3g/m3u8", "doplive.com.cn", "m3u8", Boolean.TRUE },
			{ "youku/ipad/m3u8", "youku.com", "m3u8", Boolean.FALSE },
			{ "letv/ipad/m3u8", "letv.com", "m3u8", Boolean.FALSE },
			{ "cntv/ipad/m3u8", "cntv.cn", "m3u8", Boolean.FALSE },
			{ "163/ipad/m3u8", "163.com", "m3u8", Boolean.FALSE },
			{ "qiyi/ipad/m3u8", "qiyi.com", "m3u8", Boolean.FALSE },
			{ "m1905/ipad/m3u8", "m1905.com", "m3u8", Boolean.FALSE },
			{ "qq/ipad/m3u8", "qq.com", "m3u8", Boolean.FALSE },
			{ "yinyuetai/ipad/flv", "yinyuetai.com", "flv", Boolean.FALSE } };

	/**
	 * At most ten hops; after the tenth redirect the last location is returned without being
	 * checked.
	 */
	private static final int MAX_REDIRECTS = 10;
	/**
	 * Used for both connect and read, so a single hop can wait up to 15 seconds for each.
	 */
	private static final int TIMEOUT_MS = 15000;

	/**
	 * The address as a url: a local path becomes a "file://" url, other addresses stay as they
	 * are.
	 */
	public static String getUrlString(String uri) {
		// Only an absolute path is converted; a relative path or any address with a scheme is
		// returned unchanged.
		return uri != null && uri.startsWith("/") ? Uri.fromFile(new File(uri)).toString() : uri;
	}

	/**
	 * A plain path stays as it is; a content uri gives the MediaStore file path; any other uri
	 * gives its decoded path (so that "http://h/a.mp3?x=1" gives "/a.mp3").
	 */
	public static String getFilePath(String url) {
		// No colon, or a leading slash, means a plain path that is returned as it is; null stays
		// null.
		if (url == null || url.indexOf(':') < 0 || url.startsWith("/")) {
			return url;
		}
		Uri uri = Uri.parse(url);
		if ("content".equals(uri.getScheme())) {
			// A content uri carries no file path, so MediaStore is asked for it.
			return MediaStoreUtil.getDataPath(uri);
		}
		return uri.getPath();
	}

	public static String getHost(String url) {
		return url == null ? null : Uri.parse(url).getHost();
	}

	/**
	 * The extension of the last path segment, without query and fragment; never null.
	 */
	public static String getExtension(String url) {
		if (url == null) {
			return "";
		}
		// Only addresses with a scheme are parsed, so a query is stripped from urls, while a plain
		// path is used whole.
		String path = url.indexOf("://") > 0 ? Uri.parse(url).getPath() : url;
		return path == null ? "" : FileInfoUtil.getExtension(path);
	}

	private static Object[] findSite(String url) {
		String host = getHost(url);
		if (host == null) {
			return null;
		}
		// The host is lower-cased to match the table, whose hosts are all lower case.
		host = host.toLowerCase();
		for (Object[] site : sites) {
			String siteHost = (String) site[1];
			// For a table host h, h itself and any host ending in "." + h match, but a host ending
			// in h without the dot does not; the format text must also occur after index 0.
			if ((host.equals(siteHost) || host.endsWith("." + siteHost)) && url.indexOf((String) site[2]) > 0) {
				return site;
			}
		}
		return null;
	}

	/**
	 * @return the key of the known site the address belongs to, or null
	 */
	public static String identifySite(String url) {
		Object[] site = findSite(url);
		return site == null ? null : (String) site[0];
	}

	/**
	 * The site of an address reached through redirects: looked up the same way as the first one.
	 */
	public static String identifyRedirectSite(String url) {
		return identifySite(url);
	}

	/**
	 * True when the site key is known and the address is on that site.
	 */
	public static boolean isKnownSiteUrl(String siteName, String url) {
		// False for a null key, and for an address that is on another site or on none.
		return siteName != null && url != null && siteName.equals(identifySite(url));
	}

	public static boolean isJniSource(String key) {
		// Matched by exact key; an unknown or null key gives false.
		for (Object[] site : sites) {
			if (site[0].equals(key)) {
				return ((Boolean) site[3]).booleanValue();
			}
		}
		return false;
	}

	/**
	 * The key a played address is remembered under: for a known site the address without its
	 * query and fragment (they carry session tokens that change with each visit), else the
	 * address itself.
	 */
	public static String getUrlKey(String url, String siteName) {
		// With no site key, the whole address, query included, is the key; a null address stays
		// null.
		if (url == null || siteName == null) {
			return url;
		}
		int end = url.length();
		int query = url.indexOf('?');
		int fragment = url.indexOf('#');
		if (query >= 0) {
			end = query;
		}
		// A fragment before the query also ends the key: "p?a=1#f" and "p#f?a" both give "p".
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		return url.substring(0, end);
	}

	/**
	 * A stable id of a local file or an address: the hash of its key.
	 */
	public static int getMediaId(String url, String siteName) {
		String key = getUrlKey(url, siteName);
		// String.hashCode is fixed by the Java spec, so the id is the same on every run, though
		// distinct keys can share an id; a null address gives 0.
		return key == null ? 0 : key.hashCode();
	}

	/**
	 * The address as shown in an error dialog: the site key and host for a known site, else the
	 * address.
	 */
	public static String getDisplayUrl(String url, String siteName) {
		if (url == null) {
			return "";
		}
		// For an address without a host, getHost gives null and the text reads "null" in the
		// brackets.
		return siteName != null ? siteName + " (" + getHost(url) + ")" : url;
	}

	/**
	 * Follows http redirects (up to ten) and returns the final address: the same address when the
	 * server answers without a redirect, null when it cannot be reached.
	 */
	public static String resolveRedirect(String url) {
		String current = url;
		try {
			for (int i = 0; i < MAX_REDIRECTS; i++) {
				URL u = new URL(current);
				// Addresses that are not http or https, such as file urls, are returned without
				// any connection.
				if (!"http".equals(u.getProtocol()) && !"https".equals(u.getProtocol())) {
					return current;
				}
				HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				// Automatic following is off so that each hop is seen and counted here.
				conn.setInstanceFollowRedirects(false);
				conn.setConnectTimeout(TIMEOUT_MS);
				conn.setReadTimeout(TIMEOUT_MS);
				try {
					int code = conn.getResponseCode();
					String location = conn.getHeaderField("Location");
					// Any code outside 3xx, a 304, or a redirect without a Location ends the walk
					// at the current address; a 200 returns it as given, while a 302 with a
					// Location moves on.
					if (code < 300 || code > 399 || code == 304 || location == null) {
						return current;
					}
					// Resolving against the current URL turns a relative Location into an absolute
					// address.
					current = new URL(u, location).toString();
					Logger.debug("<UriUtils>", "resolveRedirect() " + code + " to " + current);
				} finally {
					// Runs on every path out of the hop, including the returns, so each connection
					// is released.
					conn.disconnect();
				}
			}
		} catch (IOException e) {
			// Any IOException, including a malformed URL or a timeout, ends the walk with null.
			Logger.warn("<UriUtils>", "resolveRedirect() " + e.toString());
			return null;
		}
		return current;
	}
}
