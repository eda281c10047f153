/*
 * Names the stages a screen passes through, from uninitialized through running to shutdown.
 */
package com.norbelia.android.player.app;

/**
 * 界面的运行状态.
 */
public enum ActivityStatus {
	uninitialized, launched, running, notify_quit, shutdown
}
