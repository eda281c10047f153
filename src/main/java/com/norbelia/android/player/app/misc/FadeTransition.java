/*
 * Helper that holds an Activity and replaces its next screen animation with the platform's stock
 * fade in and fade out.
 */
package com.norbelia.android.player.app.misc;

import android.app.Activity;

/**
 * 界面切换后的杂项处理: 淡入淡出的切换动画 (overridePendingTransition 自 API 5 起才有, 所以调用方先判断版本).
 */
public final class FadeTransition {
	private final Activity activity;

	public FadeTransition(Activity activity) {
		this.activity = activity;
	}

	/** 紧跟在 startActivity 或 finish 之后调用. */
	public final void apply() {
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
