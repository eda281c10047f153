/*
 * Static screen that only inflates the help layout; it has no listeners or state of its own.
 */
package com.norbelia.android.player.app.misc;

import android.os.Bundle;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.BaseActivity;

/**
 * 帮助界面: 显示使用说明.
 */
public class HelpActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tp_help);
	}
}
