/*
 * Holds the process-wide application object and starts the playback screen. onCreate stores the
 * instance in both static fields before calling FileInfoUtil.init. From then on, other code can
 * reach a Context through App.context. Both static helpers build an ACTION_VIEW intent aimed at
 * ConsoleActivity, carrying either a title or the engine and start choices as extras.
 */
package com.norbelia.android.player.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norbelia.android.player.device.FileInfoUtil;

import java.io.File;

/**
 * 应用程序对象. App.instance 和 App.context 都是同一个对象.
 */
public class App extends Application {
	/**
	 * Null until onCreate runs; set once per process.
	 */
	public static App instance;

	public static Context context;


	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = this;
		FileInfoUtil.init(this);
	}

	/**
	 * Starts the playback screen for uri; title, when given, names the program.
	 */
	public static void playUri(Activity activity, Uri uri, String title) {
		// Naming ConsoleActivity makes the intent explicit, so no other app is asked to handle the
		// uri.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri, activity, ConsoleActivity.class);
		if (title != null) {
			intent.putExtra("title", title);
		}
		activity.startActivity(intent);
	}

	public static void openFile(Activity activity, File file) {
		// Passes 0, 0: automatic engine choice and the normal start position.
		openFileMode(activity, file, 0, 0);
	}

	/**
	 * using: 1 native engine, 2 jni engine, 0 automatic. A non-zero from starts at the other of
	 * the head and the last position (see IndexStatus.longClickAction).
	 */
	public static void openFileMode(Activity activity, File file, int using, int from) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), activity, ConsoleActivity.class);
		intent.putExtra("using", using);
		intent.putExtra("from", from);
		activity.startActivity(intent);
	}
}
