/*
 * Keeps a pause flag and the screen reference behind one lock shared by every method, so callers
 * on different threads read a consistent state. Screens pause it in onPause, resume it on resume
 * and release it when destroyed.
 */
package com.norbelia.android.player.app;

import android.app.Activity;

/**
 * Tracks whether a screen is paused. While it is, the screen's handler defers its own UI messages
 * (MediaActivityHandler re-posts 3xx messages after 60 s); resume ends the pause.
 */
public final class LifecycleHelper {
    private Activity activity;
    private boolean paused = false;

    public LifecycleHelper(Activity activity) {
        this.activity = activity;
    }

    public synchronized void pause() {
        paused = true;
    }

    /**
     * True between pause and resume, and never after release.
     */
    public synchronized boolean hasPendingResume() {
        return paused && activity != null;
    }

    public synchronized void resume() {
        paused = false;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    /**
     * Drops the screen when it is destroyed.
     */
    public synchronized void release() {
        // After release, hasPendingResume stays false even if pause is called again, while
        // isPaused still reports the flag.
        activity = null;
        paused = false;
    }
}
