/*
 * Entry screen that either prepares the app or hands a received URI to playback. A launch without
 * data shows the splash layout, queues message 100 on mainHandler after 100 ms, and starts a Timer
 * whose LoadFinishTask queues message 200 after one second. MainHandler uses these to load native
 * libraries and the video index, then to show any collected errorMessage and open MediaActivity. A
 * launch with data queues message 300 carrying the Intent, which plays it and finishes. Launches
 * are refused on old platforms, and for a third-party launch while ConsoleActivity reports
 * notify_quit.
 */
package com.norbelia.android.player.app.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.ActivityStatus;
import com.norbelia.android.player.app.App;
import com.norbelia.android.player.app.AppPrefs;
import com.norbelia.android.player.app.BaseActivity;
import com.norbelia.android.player.app.ConsoleActivity;
import com.norbelia.android.player.common.Constants;
import com.norbelia.android.player.device.Logger;

import java.util.Timer;

public class MainActivity extends BaseActivity {
	/**
	 * Stays null unless loading finds degraded mode. Message 100 writes it and message 200 reads
	 * it, both on mainHandler, so they never run at the same time.
	 */
	String errorMessage = null;
	/**
	 * Created lazily by startTimer and cancelled by MainHandler on message 200.
	 */
	Timer timer;
	Handler mainHandler;
{
	// The no-argument Handler is bound to the looper of the thread constructing the activity, so
	// messages posted from the Timer thread are handled there.
	mainHandler = new MainHandler(this);
}
	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.info("<MainActivity>", "onConfigurationChanged()...");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.info("<MainActivity>", "onCreate()...");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			Logger.error("<MainActivity>", "onCreate() / failed: "
					+ App.context
							.getString(R.string.tp_err_incompatible_exit)
					+ App.context
							.getString(R.string.tp_err_incompatible_api_version_not_enough));
			finish();
		} else {
			Logger.verbose("<MainActivity>", "isFrom3rdApp="
                    + Constants.isFrom3rdApp);
			Logger.verbose("<MainActivity>",
                    "ConsoleActivity.getStatus()="
							+ ConsoleActivity.getStatus());

			// Constants.isFrom3rdApp still holds the previous launch's value here; it is reset
			// just below only when this launch is accepted.
			if (Constants.isFrom3rdApp
                    && ActivityStatus.notify_quit == ConsoleActivity
							.getStatus()) {
				String msg = getString(R.string.tp_err_last_program_not_finished_exit);
				Logger.error("<MainActivity>", "onCreate() / failed: " + msg);
				Toast.makeText(App.context, msg, Toast.LENGTH_LONG).show();
				finish();
			} else {
				Constants.currentActivity = this;
				Constants.isFrom3rdApp = false;

				Constants.launchClass = getClass().getName();
				Logger.info("<MainActivity>", "launchClass is "
                        + Constants.launchClass);

				Intent in = getIntent();
				Uri uri = in.getData();
				Logger.debug("<MainActivity>", "onCreate()uri == " + uri);
				if (uri == null) {
					setContentView(R.layout.tp_startmain);
					initViews();
					mainHandler.sendMessageDelayed(mainHandler.obtainMessage(
							100, null), 100);
					// Message 100, due at 100 ms, comes before message 200 at about 1000 ms, which
					// gives loading the chance to set errorMessage first.
					startTimer();
				} else {
					setContentView(R.layout.tp_startmain_black);
					// 由别的程序启动来播放: 直到下一次被接受的启动前都算第三方启动.
					Constants.isFrom3rdApp = true;
					Message playMessage = mainHandler.obtainMessage(
							300, in);
					mainHandler.sendMessageDelayed(playMessage, 0);
				}
			}
		}
	}

	void startTimer() {
		Logger.info("<MainActivity>", "startTimer()...");
		if (this.timer == null) {
			this.timer = new Timer();
		}
		LoadFinishTask task = new LoadFinishTask(this);
		// 一秒后发送加载完成消息
		timer.schedule(task, 1000);
	}

	void initViews() {
		Logger.info("<MainActivity>", "initViews()...");
		RelativeLayout launchLayout = (RelativeLayout) findViewById(R.id.launch_layout);
		launchLayout.setBackgroundResource(R.color.tp_bg_launch);

		String ver = AppPrefs.getVersion();
		TextView text = (TextView) findViewById(R.id.launch_ver);
		// The version text keeps the layout default when the preference is null or empty.
		if (text != null && ver != null && ver.length() > 0) {
			text.setText(ver);
		}

		if (com.norbelia.android.player.device.Device.hasDisplayName()) {
			//定制
			text = (TextView) findViewById(R.id.launch_special);
			if (text != null) {
				String special = this
						.getString(
								R.string.tp_app_special,
								com.norbelia.android.player.device.Device
										.getDisplayName());
				text.setText(special);
			}
		}

		// 首次启动时显示面板
		if (AppPrefs.isFirstLaunch()) {
			LinearLayout mktLayout = (LinearLayout) findViewById(R.id.market_first_launch_panel);
			if (mktLayout != null) {
				mktLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and never finishes this screen; the handler finishes it instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
