/*
 * Runs on the timer's own thread and reads the task's fields without a lock. Its reports are never
 * marked first or finished.
 */
package com.norbelia.android.player.service.connection;

import java.util.TimerTask;

/**
 * The 1 s progress timer of a download: reports the absolute position of its ConnectionTask
 * until stopProgressTimer cancels it. Nothing is reported while the task is paused.
 */
final class ProgressTask extends TimerTask {
    private ConnectionTask connectionTask;

    ProgressTask(ConnectionTask connectionTask) {
        this.connectionTask = connectionTask;
    }

    @Override
    public final void run() {
        ConnectionTask task = this.connectionTask;
        if (!task.paused && task.progressListener != null) {
            // breakPoint is added to both figures to make them absolute. Example: resumed at 4000
            // bytes, with 1000 more received of a 6000-byte body, this reports 5000 of 10000.
            task.progressListener.onProgressChanged(task.downloadedLength + task.breakPoint, task.contentLength + task.breakPoint, false, false);
        }
    }
}
