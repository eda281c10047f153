package com.norbelia.android.player.app;

import android.app.Activity;

/**
 * 三个界面 (启动, 媒体库, 播放) 的基类.
 */
public class BaseActivity extends Activity {
}
