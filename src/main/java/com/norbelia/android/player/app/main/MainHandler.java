/*
 * Runs MainActivity's launch steps on the handler's thread, chosen by message code. Code 300 plays
 * the Intent's data URI with an optional "title" extra and always finishes the activity, even when
 * obj or its URI is null. Code 100 loads or reloads the native libraries, records degraded mode in
 * Constants.degradeLevel and errorMessage, and indexes videos when external storage is mounted.
 * Code 200 shows that message, stops the timer and replaces the activity with MediaActivity.
 */
package com.norbelia.android.player.app.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.App;
import com.norbelia.android.player.app.media.MediaActivity;
import com.norbelia.android.player.app.misc.FadeTransition;
import com.norbelia.android.player.common.Constants;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.device.MediaStoreUtil;
import com.norbelia.media.NativeLibs;

final class MainHandler extends Handler {
	final MainActivity activity;

	MainHandler(MainActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		int what = msg.what;
		switch (what) {
		case 300:
			Logger.info("<MainActivity>", "PLAY_START...");
			Object obj = msg.obj;
			if (obj != null) {
				Intent in = (Intent) obj;
				Uri uri = in.getData();
				if (uri != null) {
					Bundle bundle = in.getExtras();
					String title = null;
					if (bundle != null) {
						title = bundle.getString("title");
					}
					App.playUri(this.activity, uri, title);
				}
			}
			activity.finish();
			break;
		case 100:
			Logger.info("<MainActivity>", "LOAD_START...");

			if (!NativeLibs.isLoaded()) {
				Logger.info("<MainActivity>", "LOAD_START: try MyLibs.load()");
				NativeLibs.load();
				Logger.info("<MainActivity>",
						"LOAD_START: MyLibs.load() end");
			} else if (NativeLibs.needsReload()) {
				Logger.info("<MainActivity>",
						"LOAD_START: try MyLibs.reload(true)");
				NativeLibs.reload(true);
				Logger.info("<MainActivity>",
						"LOAD_START: MyLibs.reload(true) end");
			}

			// The degraded check runs after the load attempt, so it reflects this attempt's
			// result.
			if (NativeLibs.isDegraded() || Device.isCpuIncompatible()) {
				Constants.degradeLevel = 1;
				Logger.warn("<MainActivity>", "Run in degrading mode.");

				// The text is built by appending in a fixed order: the degrading mode message
				// first, then each failing cause. For example, a CPU mismatch together with an
				// ffmpeg failure yields the degrading, cpu and ffmpg texts in that order.
				activity.errorMessage = this.activity
						.getString(R.string.tp_err_incompatible_degrading_mode);
				if (Device.isCpuIncompatible()) {
					activity.errorMessage = this.activity.errorMessage
							+ this.activity
									.getString(R.string.tp_err_incompatible_cpu);
				}
				if (NativeLibs.hasJniavError()) {
					activity.errorMessage = this.activity.errorMessage
							+ this.activity
									.getString(R.string.tp_err_incompatible_failed_loading_jniav);
				}
				if (NativeLibs.hasFfmpegError()) {
					activity.errorMessage = this.activity.errorMessage
							+ this.activity
									.getString(R.string.tp_err_incompatible_failed_loading_ffmpg);
				}
				if (NativeLibs.hasTtplayerError()) {
					activity.errorMessage = this.activity.errorMessage
							+ this.activity
									.getString(R.string.tp_err_incompatible_failed_loading_ttplayer);
				}
				if (NativeLibs.hasTplayerError()) {
					activity.errorMessage = this.activity.errorMessage
							+ this.activity
									.getString(R.string.tp_err_incompatible_failed_loading_tplayer);
				}
				Logger.warn("<MainActivity>", this.activity.errorMessage);
			}

			// Without mounted storage only a warning is logged and loading continues; the video
			// index is simply not built.
			if (!Device.isExternalStorageMounted()) {
				Logger.warn("<MainActivity>",
						this.activity.getString(R.string.tp_err_sdcard_unavailable));
			} else {
				MediaStoreUtil.loadVideoIndex(this.activity);
			}

			break;
		case 200:
			Logger.info("<MainActivity>", "LOAD_FINISH...");
			if (activity.errorMessage != null && activity.errorMessage.length() > 0) {
				Toast.makeText(this.activity.getApplicationContext(), activity.errorMessage,
						Toast.LENGTH_LONG).show();
			}

			// LoadFinishTask, which sends code 200, is scheduled only after startTimer has created
			// timer, so timer is set here; cancelling also discards any further scheduled tasks.
			activity.timer.cancel();
			Logger.info("<MainActivity>", "gotoMedia()...");
			Intent in = new Intent(this.activity, MediaActivity.class);
			in.setAction(Intent.ACTION_VIEW);
			this.activity.startActivity(in);
			this.activity.finish();
			// FadeTransition runs only above API 4, after the activity has been finished.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
				new FadeTransition(this.activity).apply();
			}
			break;
		default:
			break;
		}
	}
}
