/*
 * Drives the playback screen against a local HTTP server to check network playback. It covers
 * address resolution through a redirect, site naming over a proxy, refusals when there is no
 * network or no server, downloading the playing stream, and switching to remote play and back.
 * Each test starts a fresh server on a free port, records every requested path in requests, and
 * stops the server afterwards. playUrl registers the resolved address with the shadow media player
 * so playback can start, while refused builds the screen without a surface and only checks that it
 * gives up.
 */
package com.norbelia.android.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norbelia.android.player.R;
import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.service.file.FileHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ConsoleNetworkTest extends ConsoleTestSupport {
	/**
	 * The server's handler thread writes this list and the test thread reads it, hence a list that
	 * is safe for concurrent use.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	private String base;

	/** "/go/..." redirects to "/media/movie.mp4"; "/media/..." answers 2000 bytes. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getRawPath());
			if (exchange.getRequestURI().getPath().startsWith("/go/")) {
				exchange.getResponseHeaders().set("Location", "/media/movie.mp4");
				// A length of -1 means no response body. The client follows the relative Location
				// header to the media path on the same host.
				exchange.sendResponseHeaders(302, -1);
			} else {
				// Sends a 2000-byte body of zeros, the length the download test checks on disk.
				exchange.sendResponseHeaders(200, 2000);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(new byte[2000]);
				}
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// The proxy host is set partway through the first test and would otherwise route the
		// requests of later tests.
		System.clearProperty("http.proxyHost");
		server.stop(0);
	}

	private ConsoleActivity playUrl(String url, String target) throws Exception {
		// The shadow player only plays data sources it knows. So the address reached after the
		// redirect is registered, not the one requested.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(target), new ShadowMediaPlayer.MediaInfo((int) DURATION, 0));
		return play(launched(a -> App.playUri(a, Uri.parse(url), null)));
	}

	private ConsoleActivity refused(String url) {
		controller = Robolectric.buildActivity(ConsoleActivity.class, launched(a -> App.playUri(a, Uri.parse(url), "Title")))
				.setup();
		activity = controller.get();
		// No surface is created and nothing is awaited. 600 ms of looper time is enough for the
		// screen to check the network or server and finish with a toast.
		idle(600);
		return activity;
	}

	@Test
	public void networkUrlIsResolvedAndBadRequestsEnd() throws Exception {
		String target = base + "/media/movie.mp4";
		// The file name holds encoded parentheses, and the redirect leads to target.
		playUrl(base + "/go/a%28b%29.mp4", target);
		assertEquals("/go/a(b).mp4", requests.get(0)); // the decoded address is the one asked for
		assertEquals(target, activity.videoView.mUri);
		assertEquals(1, ApiUrls.playerEngine);
		assertEquals("127.0.0.1", ((TextView) activity.batteryText.getRootView().findViewById(R.id.display_uri)).getText()
				.toString());
		activity.finish();

		// a known site's address (this machine answers as the http proxy) is titled after the site
		System.setProperty("http.proxyHost", "127.0.0.1");
		// With this proxy set, the request for the site's host reaches this server. The server
		// answers the /go/ path with a redirect onto that same host.
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		playUrl("http://v.youku.com/go/x.m3u8", "http://v.youku.com/media/movie.mp4");
		assertEquals("youku/ipad/m3u8", ApiUrls.siteName);
		assertEquals("youku_ipad", ((TextView) activity.batteryText.getRootView().findViewById(R.id.display_uri)).getText()
				.toString());
		activity.finish();

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no active network, the screen quits before sending any request.
		assertTrue(refused(target).isFinishing());
		// the two joined strings keep a space between them
		assertEquals(activity.getString(R.string.tp_err_incompatible_exit).trim() + " "
				+ activity.getString(R.string.tp_err_incompatible_no_active_network_exists), ShadowToast.getTextOfLatestToast());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		server.stop(0);
		// With the server stopped the connection fails, and this message joins its two strings
		// with no space added.
		assertTrue(refused(target).isFinishing());
		assertEquals(activity.getString(R.string.tp_err_incompatible_exit)
				+ activity.getString(R.string.tp_err_incompatible_failed_to_connect_server), ShadowToast.getTextOfLatestToast());
		// An https address on this machine's default port is refused as well.
		assertTrue(refused("https://127.0.0.1/movie.mp4").isFinishing());
	}

	@Test
	public void downloadOfThePlayingStream() throws Exception {
		// Gives the test storage enough free blocks for the download to go ahead.
		ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
		String url = base + "/media/clip.mp4";
		playUrl(url, url);
		((View) activity.viHomeButton.getParent()).findViewById(R.id.download_streaming).performClick();
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		// The service's command is one string: the verb, the source address, the target directory
		// and the file name.
		assertEquals("download " + url + " " + FileHelper.getDownloadDir("clip.mp4") + " clip.mp4",
				service.getStringExtra("DownloadService"));
		// the service saves into the test's storage instead of the device's /sdcard
		service.putExtra("DownloadService", "download " + url + " " + dir + " clip.mp4");
		// Flags are 0 and the start id is 1. The download runs on its own thread, so the wait
		// below spends real time.
		Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.tp_console_prompt_download,
				activity.getString(R.string.tp_console_prompt_download_success)), activity.getDownloadInfo());
		File saved = new File(dir, "clip.mp4");
		// The whole 2000-byte response was saved.
		assertEquals(2000, saved.length());

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		// The positive button of the success dialog opens the saved file.
		assertEquals(Uri.fromFile(saved), shadowOf(activity).getNextStartedActivity().getData());
		ConsoleActivity.showDownloadSuccessDialog(activity);
		// The neutral button of the success dialog deletes the saved file.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle(10);
		assertFalse(saved.exists());
	}

	@Test
	public void remotePlaySendsSeeksAndComesBack() throws Exception {
		String url = base + "/media/movie.mp4";
		playUrl(url, url);
		// The home button is shown for network streams.
		assertEquals(View.VISIBLE, activity.viHomeButton.getVisibility());
		idle(5000);
		long position = activity.videoView.getCurrentPosition();
		activity.viHomeButton.performClick();
		assertFalse(activity.isLocalSource());
		assertFalse(activity.videoView.isPlaying());
		assertEquals(View.VISIBLE, activity.audioBackground.getVisibility());
		idle(3000);
		// Progress runs from 0 to 10000 over DURATION. For example, after 5 s local and 3 s remote
		// play, (5000 + 3000) * 10000 / 60000 = 1333.
		assertEquals((position + 3000) * 10000 / DURATION, activity.speedBar.getProgress(), 20);

		SeekBar.OnSeekBarChangeListener bar = shadowOf(activity.speedBar).getOnSeekBarChangeListener();
		bar.onStartTrackingTouch(activity.speedBar);
		activity.speedBar.setProgress(5000);
		bar.onStopTrackingTouch(activity.speedBar);
		idle(2000);
		// The drag to 5000 seeks to 30 s, then 2 s more pass: 32000 * 10000 / 60000 = 5333.
		assertEquals(32000 * 10000 / DURATION, activity.speedBar.getProgress(), 20);

		activity.viHomeButton.performClick();
		waitFor(() -> activity.videoView.isPlaying());
		assertTrue(activity.isLocalSource());
		// Back on the local player, the video continues from the remote position.
		assertEquals(32000, activity.videoView.getCurrentPosition(), 500);
		assertEquals(View.GONE, activity.audioBackground.getVisibility());
	}
}
