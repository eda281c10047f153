package com.norbelia.android.player.app;

import android.app.Application;
import android.content.Context;

import com.norbelia.android.player.device.FileInfoUtil;

/**
 * 应用程序对象. App.instance, App.context 和 App.appContext 都是同一个对象.
 */
public class App extends Application {
	public static App instance;

	public static Context context;

	public static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = this;
		appContext = this;
		FileInfoUtil.init(this);
	}
}
