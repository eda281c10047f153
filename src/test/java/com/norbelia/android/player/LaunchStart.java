/*
 * Drives the app inside Robolectric for a fixed span of wall-clock seconds and reports what
 * appears on screen. start prepares the storage, the statistics and the media durations, launches
 * MainActivity and then loops: every 100 ms it idles the main looper and calls follow. follow
 * launches the activities and services the app asked for, retires finishing activities, and
 * reports new dialogs and toasts through snap. A background clock thread keeps the shadow clock in
 * step with real time, and at the end every activity still running is shown and the storage copy
 * is deleted.
 */
package com.norbelia.android.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.norbelia.android.player.app.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the player in its host, Robolectric, doing the host's part only. Not a test (its
 * name matches no surefire pattern); the README's command runs it:
 * mvn -B test -Dtest=LaunchStart -Dstart.storage=FOLDER [-Dstart.open=FILE|URL] [-Dstart.seconds=N] [-Dstart.shots=DIR]
 * It copies FOLDER to /storage/NAME as the mounted external storage (without FOLDER: an empty
 * /storage/sdcard), starts MainActivity as the home screen does (or with a VIEW intent for
 * FILE/URL), runs the main looper in step with the wall clock (so the splash timer and delayed messages fire), starts each activity and service the app
 * starts, and prints the visible texts of each screen (and dialog, and toasts) and saves a PNG of it.
 * The host has no media decoder: its MediaPlayer plays every media as one minute, on the surface
 * the host gives each SurfaceView.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchStart {
	/**
	 * Controllers of the live activities, in start order; follow removes the finishing ones, and
	 * start shows the rest at the end.
	 */
	private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
	private File shots;
	/**
	 * shotCount numbers the PNGs in capture order, while toastCount and dialogCount remember how
	 * many toasts and dialogs were already reported.
	 */
	private int shotCount = 0;
	private int toastCount = 0;
	private int dialogCount = 0;

	@Test
	public void start() throws Exception {
		String folder = System.getProperty("start.storage");
		shots = new File(System.getProperty("start.shots", "target/start"));
		shots.mkdirs();
		// Only the folder's last name is kept; for example, a FOLDER of ./data/media becomes
		// /storage/media.
		File sd = new File("/storage", folder == null ? "sdcard" : new File(folder).getCanonicalFile().getName());
		// An existing target is refused because the finally block deletes the whole tree
		// afterwards.
		if (sd.exists()) {
			throw new IllegalStateException(sd + " exists already");
		}
		sd.getParentFile().mkdirs();
		if (folder == null) {
			sd.mkdir();
		} else {
			copy(new File(folder).toPath(), sd.toPath());
		}
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
			// Both the storage and its parent are registered, so free-space queries on either see
			// 2^20 blocks with 2^19 free and 2^19 available.
			ShadowStatFs.registerStats(sd, 1 << 20, 1 << 19, 1 << 19);
			ShadowStatFs.registerStats("/storage", 1 << 20, 1 << 19, 1 << 19);
			// Every data source reports a 60000 ms duration and no preparation delay.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
			String open = System.getProperty("start.open");
			// A value containing ':' is parsed as a URI and anything else as a file path; for
			// example, /x/a.mp4 becomes a file URI.
			Intent intent = open == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					: new Intent(Intent.ACTION_VIEW, open.contains(":") ? Uri.parse(open) : Uri.fromFile(new File(open)));
			// the looper's clock follows the wall clock, also while a screen is being built (the splash timer is a real one)
			Thread clock = new Thread(() -> {
				try {
					// Each pass advances the clock by the real time since the previous pass, not
					// by a fixed 10 ms, so oversleeping does not make the shadow clock fall
					// behind.
					for (long last = System.currentTimeMillis(), now;; last = now) {
						Thread.sleep(10);
						ShadowSystemClock.advanceBy(Duration.ofMillis((now = System.currentTimeMillis()) - last));
					}
				} catch (InterruptedException e) {
					// the run is over
				}
			});
			// The thread is a daemon, so a run that throws before the interrupt does not keep the
			// JVM alive.
			clock.setDaemon(true);
			clock.start();
			// setClass overrides the intent's component, so the launch always reaches
			// MainActivity, a VIEW intent included.
			startActivity(intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
			// The default is 8 seconds; for example, -Dstart.seconds=20 runs for 20000 ms.
			long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 8);
			while (System.currentTimeMillis() < end) {
				Thread.sleep(100);
				// idle runs every message that is due by the current shadow time, which the clock
				// thread keeps moving forward.
				shadowOf(Looper.getMainLooper()).idle();
				follow();
			}
			clock.interrupt();
			clock.join();
			for (ActivityController<? extends Activity> c : running) {
				show(c.get());
			}
		} finally {
			// Reverse order puts children before their parents, so each directory is empty when it
			// is deleted.
			try (Stream<Path> files = Files.walk(sd.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	private void startActivity(Intent intent) throws Exception {
		// The class is taken from the intent's component, so the intent must name one explicitly.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("[start] " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
		// setup runs create, start, postCreate, resume and visible.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		running.add(controller);
		// Surfaces are given only once, right after setup, so a SurfaceView added later gets no
		// callbacks.
		giveSurfaces(controller.get().getWindow().getDecorView());
	}

	/** The host's part of a SurfaceView: its surface is created and sized. */
	private static void giveSurfaces(View view) {
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
			// A copy is iterated, so callbacks that register or unregister during the calls do not
			// disturb the loop.
			for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
				// The surface gets the view's laid-out size and format 0.
				callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				giveSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Starts what the app asked the host to start, shows each screen that is left, and new dialogs and toasts. */
	private void follow() throws Exception {
		// A copy is walked because startActivity adds to running and finishing activities are
		// removed from it.
		for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
			Activity activity = c.get();
			Intent next;
			boolean shown = false;
			while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
				// The screen is captured once, before the first activity it starts, so the capture
				// shows it as it was when it started the next activity.
				if (!shown) {
					show(activity);
					shown = true;
				}
				// Only intents naming a component in the app's own package are started; any other
				// intent is printed and dropped.
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
					startActivity(next);
				} else {
					System.out.println("[outside the app, no such app on this host] " + next);
				}
			}
			// A finishing activity is shown once more, unless it was shown just before, and then
			// driven through pause, stop and destroy.
			if (activity.isFinishing()) {
				if (!shown) {
					show(activity);
				}
				running.remove(c);
				c.pause().stop().destroy();
			}
		}
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			System.out.println("[start service] " + service);
			// Each service is created and given one start command with flags 0 and start id 1; it
			// is never stopped.
			Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
					.create().startCommand(0, 1);
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// dialogCount indexes the cumulative list of shown dialogs, so each dialog is considered
		// once, and one already dismissed by then is skipped.
		for (; dialogCount < dialogs.size(); dialogCount++) {
			if (dialogs.get(dialogCount).isShowing()) {
				snap("dialog", dialogs.get(dialogCount).getWindow().getDecorView());
			}
		}
		// Only the latest toast's text is printed, so several toasts within one 100 ms step print
		// as one line.
		if (toastCount < ShadowToast.shownToastCount()) {
			toastCount = ShadowToast.shownToastCount();
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** Shows an activity's window and the popup windows shown over it. */
	private void show(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		snap(activity.getClass().getSimpleName(), decor);
		List<View> dialogs = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialogs.add(dialog.getWindow().getDecorView());
		}
		// The private mViews field of WindowManagerGlobal holds every attached window root; roots
		// that are neither this decor nor a dialog's are captured as popups.
		List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		for (View window : new ArrayList<>(windows)) {
			if (window != decor && !dialogs.contains(window) && window.isShown()) {
				snap(activity.getClass().getSimpleName() + "-popup", window);
			}
		}
	}

	/** Prints the visible texts of a window and saves it as a PNG. */
	private void snap(String name, View root) throws Exception {
		System.out.println("== " + name + " ==");
		printTexts(root);
		// A root that has not been laid out has no size and gives text only, with no PNG.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// For example, the third capture, when it is a dialog, is saved as 03-dialog.png.
			File png = new File(shots, String.format("%02d-%s.png", ++shotCount, name));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   [png] " + png);
		}
	}

	private static void printTexts(View view) {
		// A view that is not shown hides its whole subtree, so the recursion stops here.
		if (!view.isShown()) {
			return;
		}
		// A TextView is printed only if it has text and part of it lies on screen; lines after the
		// first are indented to match.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
			System.out.println("   " + ((TextView) view).getText().toString().replace("\n", "\n   "));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk lists the folder itself first and every directory before its contents, so
			// the first copy creates the target and each directory exists before its files are
			// copied.
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}
}
