/*
 * Launches MainActivity under Robolectric in three situations and checks what it starts and shows.
 * The situations are a cold start with a fake MediaStore provider, a VIEW intent carrying a stream
 * URI, and a launch while a player started by another app is still quitting. The splash test mixes
 * fake looper time with a real sleep, because its timer runs in real time from onCreate. The last
 * test changes static player state and restores it in a finally block.
 */
package com.norbelia.android.player.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.ActivityStatus;
import com.norbelia.android.player.app.AppPrefs;
import com.norbelia.android.player.app.ConsoleActivity;
import com.norbelia.android.player.app.media.MediaActivity;
import com.norbelia.android.player.common.Constants;
import com.norbelia.android.player.device.MediaStoreUtil;
import com.norbelia.media.NativeLibs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchMainTest {
	/**
	 * The path the fake provider reports, with id 7 in every row.
	 */
	static final String VIDEO = "/storage/launch/a.mp4";

	/** The host's MediaStore: one video with a thumbnail. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Values are positional: two for thumbnail URIs, four otherwise. MatrixCursor throws
			// when the row length differs from the projection's column count, so callers must ask
			// for exactly that many columns.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(uri.getPath().contains("thumbnails") ? new Object[] { "/storage/launch/a.jpg", 7 }
					: new Object[] { VIDEO, 7, "a", "video/mp4" });
			return cursor;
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

	@Test
	public void splashLoadsLibrariesAndMediaStoreThenOpensTheLibrary() throws Exception {
		// Set to null before the activity is built; the first-launch panel is then expected to be
		// visible.
		ReflectionHelpers.setStaticField(AppPrefs.class, "firstLaunch", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under the "media" authority, which MediaStore queries use.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// created only: the splash timer runs from onCreate on in real time, which a slow first draw must not eat up
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

		assertEquals("1.0", ((TextView) activity.findViewById(R.id.launch_ver)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.market_first_launch_panel).getVisibility());

		// 100: native libraries (none can load on this host: degrading mode) and the MediaStore list
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(NativeLibs.isLoaded());
		assertEquals(7, MediaStoreUtil.getVideoId(VIDEO));

		// 200 about a second later from the splash timer: the error toast, then the library screen
		Thread.sleep(1300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.tp_err_incompatible_degrading_mode)));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(activity.getString(R.string.tp_err_incompatible_failed_loading_jniav)));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aMediaUriIsHandedToThePlayer() {
		Uri uri = Uri.parse("http://localhost/live/a.m3u8");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri, RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("title", "News");
		// setup() runs create, start and resume, so the hand-off happens during launch.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConsoleActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(uri, next.getData());
		assertEquals("News", next.getStringExtra("title"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aLaunchIsRefusedWhileThePlayerStartedByAnotherAppIsQuitting() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/a.mp4"), RuntimeEnvironment.getApplication(),
				MainActivity.class);
		// The first launch comes from a VIEW intent, which sets isFrom3rdApp.
		Robolectric.buildActivity(MainActivity.class, view).setup();
		assertTrue(Constants.isFrom3rdApp);
		ConsoleActivity.setStatus(ActivityStatus.notify_quit);
		try {
			MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertTrue(refused.isFinishing());
			assertEquals(refused.getString(R.string.tp_err_last_program_not_finished_exit), ShadowToast.getTextOfLatestToast());
			assertTrue(Constants.isFrom3rdApp);

			ConsoleActivity.setStatus(ActivityStatus.shutdown);
			MainActivity accepted = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Cancelled so the real-time splash timer does not fire after the test ends.
			accepted.timer.cancel();
			assertFalse(accepted.isFinishing());
			assertFalse(Constants.isFrom3rdApp);
		} finally {
			// Restores the static status and flag, which other tests share.
			ConsoleActivity.setStatus(ActivityStatus.uninitialized);
			Constants.isFrom3rdApp = false;
		}
	}
}
