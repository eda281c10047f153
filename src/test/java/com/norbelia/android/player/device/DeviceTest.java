/*
 * Tests device-level helpers under Robolectric against a scratch external-storage directory that
 * setUp creates and tearDown removes. The helpers cover the player choice for a local file, the
 * support message with its compatibility info, and the device id kept in preferences and in a file
 * on the card. They also cover MediaStore lookups through a content provider registered under the
 * MediaStore authority, extension and MIME lookups, and redirect following against a local HTTP
 * server. Device caches static state, so setUp clears it before each test.
 */
package com.norbelia.android.player.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;

import com.norbelia.android.player.R;
import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.index.IndexStatus;
import com.norbelia.android.player.index.LocalPlaySettings;
import com.norbelia.android.player.index.SiteSetting;
import com.norbelia.media.NativeLibs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private final File storage = new File("/storage/devicetest");
	private boolean storageRootMade;

	@Before
	public void setUp() {
		// Records whether /storage had to be created, so that tearDown removes it only when this
		// test created it.
		storageRootMade = !storage.getParentFile().exists();
		assertTrue(storage.mkdirs() || storage.isDirectory());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Device.getExternalStorage(); // forgets a directory cached by an earlier test
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The directory is set only after the cache has been cleared, so the next storage lookup
		// picks up the scratch directory.
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		setEngineLoaded(false);
		IndexStatus.globalPlayMode = 0;
	}

	@After
	public void tearDown() {
		delete(storage);
		if (storageRootMade) {
			storage.getParentFile().delete();
		}
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	/** The engine's libraries cannot load here; this makes the stand-in report them loaded. */
	private static void setEngineLoaded(boolean ok) {
		// Clears every error flag and then sets the loaded flag, so the result of
		// NativeLibs.isJniUnavailable follows only the value passed in. setUp passes false, so
		// every test starts with the libraries reported as unavailable.
		boolean[] errors = ReflectionHelpers.getStaticField(NativeLibs.class, "errors");
		java.util.Arrays.fill(errors, false);
		ReflectionHelpers.setStaticField(NativeLibs.class, "loaded", ok);
	}

	private File file(String name, byte[] head) throws IOException {
		File f = new File(storage, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(head);
		out.close();
		return f;
	}

	/**
	 * Finds the setting whose name equals the extension, then flushes and reloads. The later
	 * player choice therefore reads the mode back from what was saved, not only from memory; an
	 * extension with no matching setting is left unchanged.
	 */
	private static void setLocalPlayMode(String ext, int mode) {
		LocalPlaySettings.reload();
		List settings = LocalPlaySettings.getSettings();
		for (int i = 0; i < settings.size(); i++) {
			if (((SiteSetting) settings.get(i)).getName().equals(ext)) {
				LocalPlaySettings.setPlayMode(i, mode);
			}
		}
		LocalPlaySettings.flush();
		LocalPlaySettings.reload();
	}

	// Engine choice for a local file.
	@Test
	public void chooseEngineForLocalFile() throws IOException {
		String mkv = file("a.mkv", new byte[64]).getPath();
		// ISO-8859-1 writes each char as a single byte, so the NULs and the size byte reach the
		// file exactly as written and form the head of an MP4 ftyp box.
		byte[] mp4Head = "\0\0\0\u0018ftypmp42\0\0\0\0".getBytes("ISO-8859-1");
		String mp4 = file("b.MP4", mp4Head).getPath();
		String flv = file("c.flv", new byte[64]).getPath();
		// With mkv set to mode 2, the choice below depends only on whether the libraries are
		// loaded: 1 while they are not, 2 once setEngineLoaded(true) runs.
		setLocalPlayMode("mkv", 2);

		// The libraries do not load here: the Android player whatever the setting.
		assertEquals(1, Device.chooseOptimumPlayer(mkv));
		assertTrue(NativeLibs.isJniUnavailable());

		setEngineLoaded(true);
		assertEquals(2, Device.chooseOptimumPlayer(mkv));
		setLocalPlayMode("mkv", 1);
		assertEquals(1, Device.chooseOptimumPlayer(mkv));

		// Automatic: a real MP4 goes to the Android player and may be adjusted later.
		assertEquals(1, Device.chooseOptimumPlayer(mp4));
		assertTrue(ApiUrls.playerAdjustable);

		// Automatic with the global setting: it decides.
		IndexStatus.globalPlayMode = 2;
		// c.flv is 64 zero bytes with no per-extension mode set, so the global mode 2 decides the
		// player, and playerAdjustable ends up false.
		assertEquals(2, Device.chooseOptimumPlayer(flv));
		assertFalse(ApiUrls.playerAdjustable);
	}

	// Compatibility info and the support message.
	@Test
	public void supportMessageCarriesCompatibilityInfo() {
		Context context = RuntimeEnvironment.getApplication();
		String msg = Device.buildSupportMessage("it stutters");
		assertTrue(msg.startsWith(context.getString(R.string.tp_email_body_summary) + ":\nit stutters\n"));
		// Each fragment must appear somewhere in the message. "jni unavailable = true" holds
		// because setUp reported the libraries as not loaded, and the sdk entry matches the API
		// level the test runs under.
		String[] parts = { context.getString(R.string.tp_dialog_this_version), context.getString(R.string.tp_menu_android),
				">>cpu\n", "  >>processor\n    = 0\n", ">>memory\n  >>MemTotal\n", ">>system\n", "  >>sdk\n    = 35\n",
				">>ffmpeg\n", "  >>jni unavailable\n    = true\n", context.getString(R.string.tp_menu_settings) + ":\n",
				">>local file default", ">>site settings" };
		for (String part : parts) {
			assertTrue(part, msg.contains(part));
		}
		// The CPU flags follow the processor text (the words the CPU of an ARMv5-7 device shows).
		String cpu = msg.substring(msg.indexOf(">>cpu"), msg.indexOf(">>memory"));
		// (?s) lets . cross newlines, so the pattern finds ARMv5, ARMv6 or ARMv7 anywhere in the
		// CPU section. A device showing none of these must be reported incompatible.
		boolean arm = cpu.matches("(?s).*([aA]rmv|ARMv)[567].*");
		assertEquals(!arm, Device.isCpuIncompatible());
	}

	private static void resetEsnCache() {
		// getWifiEsn caches its result in these statics. Without this reset, each call would
		// return the previous value instead of going through the MAC, the preferences and the file
		// again.
		ReflectionHelpers.setStaticField(Device.class, "wifiEsn", -1);
		ReflectionHelpers.setStaticField(Device.class, "wifiMac", null);
	}

	private static void setMac(String mac) {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf(wifi).setConnectionInfo(info);
	}

	// The device id saved and loaded.
	@Test
	public void wifiEsnIsSavedAndLoaded() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		resetEsnCache();
		setMac("00:11:22:33:44:55");
		int esn = Device.getWifiEsn(context);
		// The id is the hashCode of the MAC string. The file starts with the int 1, followed by
		// that id.
		assertEquals("00:11:22:33:44:55".hashCode(), esn);
		DataInputStream in = new DataInputStream(new FileInputStream(new File(storage, ".tplayer/esn.id")));
		assertEquals(1, in.readInt());
		assertEquals(esn, in.readInt());
		in.close();

		// No Wi-Fi and no preferences: read back from the file.
		context.getSharedPreferences("esn", Context.MODE_PRIVATE).edit().clear().commit();
		resetEsnCache();
		// An empty MAC and cleared preferences leave the file as the only source. The id read from
		// it is also copied back into the "wifi_esn" preference.
		setMac("");
		assertEquals(esn, Device.getWifiEsn(context));
		assertEquals(esn, context.getSharedPreferences("esn", Context.MODE_PRIVATE).getInt("wifi_esn", -1));

		// Nothing stored and no Wi-Fi: no id.
		context.getSharedPreferences("esn", Context.MODE_PRIVATE).edit().clear().commit();
		new File(storage, ".tplayer/esn.id").delete();
		resetEsnCache();
		// The empty MAC set earlier still applies. With preferences, file and cache all cleared,
		// the result is -1.
		assertEquals(-1, Device.getWifiEsn(context));
	}

	/** The MediaStore: two videos, a thumbnail row for the first. */
	public static class FakeMediaProvider extends ContentProvider {
		/**
		 * Rows of _data, _id, title and mime_type; each test must assign this before the provider
		 * is queried.
		 */
		static String[][] videos;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String path = uri.getPath();
			// A thumbnail query returns one row only for the selection "video_id=?" with the
			// argument "1"; any other query gets an empty cursor. The equals check runs first, so
			// args is read only when that selection was given.
			if (path.startsWith("/external/video/thumbnails")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_data", "video_id" });
				if ("video_id=?".equals(selection) && "1".equals(args[0])) {
					c.addRow(new Object[] { "/thumbs/1.jpg", 1 });
				}
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { "_data", "_id", "title", "mime_type" });
			for (String[] v : videos) {
				// The collection path returns every video, while a path ending in an id returns
				// only the row with that _id.
				if (path.equals("/external/video/media") || path.equals("/external/video/media/" + v[1])) {
					c.addRow(v);
				}
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// The MediaStore video list and a content uri's file path.
	@Test
	public void mediaStoreVideosAndContentPath() throws IOException {
		String a = file("a.mp4", new byte[8]).getPath();
		FakeMediaProvider.videos = new String[][] { { a, "1", "a", "video/mp4" },
				{ "/gone/b.mp4", "2", "b", "video/mp4" } };
		// Registering under MediaStore.AUTHORITY makes queries for MediaStore uris reach this
		// provider.
		Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		assertTrue(MediaStoreUtil.loadVideoIndex(activity));
		// Both rows are listed, even though b's file does not exist on the card.
		assertEquals(2, ((List) ReflectionHelpers.getStaticField(MediaStoreUtil.class, "videoList")).size());
		assertTrue(MediaStoreUtil.hasThumbnail(a));
		assertEquals(1, MediaStoreUtil.getVideoId(a));
		// b has no thumbnail row, while a's thumbnail path comes from the thumbnail query.
		assertFalse(MediaStoreUtil.hasThumbnail("/gone/b.mp4"));
		Map map = ReflectionHelpers.getStaticField(MediaStoreUtil.class, "thumbnailMap");
		assertEquals("/thumbs/1.jpg", ((VideoEntry) map.get(a)).thumbnailPath);

		Uri base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		assertEquals(a, MediaStoreUtil.getDataPath(Uri.withAppendedPath(base, "1")));
		assertEquals(a, UriUtils.getFilePath(Uri.withAppendedPath(base, "1").toString()));
		assertNull(MediaStoreUtil.getDataPath(Uri.withAppendedPath(base, "2"))); // file is gone
	}

	@Test
	public void extensionOfNameWithoutDot() {
		// A name with no dot has an empty extension and the MIME type "*.*". The dot in the
		// directory "a.b" is ignored, and the upper-case MKV still maps to Matroska.
		assertEquals("", FileInfoUtil.getExtension("README"));
		assertEquals("*.*", FileInfoUtil.getMimeType("README"));
		assertEquals("video/x-matroska", FileInfoUtil.getMimeType("/a.b/Movie.MKV"));
		// Only the last path segment counts, so ".mp4" inside a query string gives no extension,
		// while "?t=1#x" after ".m3u8" is dropped.
		assertEquals("", UriUtils.getExtension("http://h/live/index?x=a.mp4"));
		assertEquals("m3u8", UriUtils.getExtension("http://h/v/a.m3u8?t=1#x"));
	}

	@Test
	public void resolveRedirectFollowsHops() throws IOException {
		// Port 0 lets the system pick a free port, and backlog 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a", ex -> {
			// A relative Location with a query must be resolved against the original URL. The next
			// hop is a 301 to an absolute URL, so one chain covers both kinds. The length -1 sends
			// headers with no body.
			ex.getResponseHeaders().add("Location", "/b?x=1");
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		server.createContext("/b", ex -> {
			ex.getResponseHeaders().add("Location", "http://127.0.0.1:" + server.getAddress().getPort() + "/c");
			ex.sendResponseHeaders(301, -1);
			ex.close();
		});
		server.createContext("/c", ex -> {
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals(base + "/c", UriUtils.resolveRedirect(base + "/a"));
			// A URL that answers 200 without a Location comes back unchanged.
			assertEquals(base + "/c", UriUtils.resolveRedirect(base + "/c"));
		} finally {
			server.stop(0);
		}
		// Once the server is stopped the connection fails, and the result is null instead of an
		// exception.
		assertNull(UriUtils.resolveRedirect("http://127.0.0.1:" + server.getAddress().getPort() + "/a"));
	}
}
