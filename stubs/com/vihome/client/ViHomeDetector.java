/*
 * Stand-in for the ViHome remote-play SDK (com.vihome.client): finds the renderer and drives the
 * remote playback. The stand-in renderer plays by the clock from the position it was sent,
 * reports its position once a second and its status on each change, on the main looper.
 */
package com.vihome.client;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class ViHomeDetector {
    private final ViHomeClient client;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Object listener;
    private String url;
    private long basePosition;
    private long startedAt;
    private long lastPosition;

    private final Runnable progress = new Runnable() {
        public void run() {
            if (listener instanceof ViHomeStatusListener) {
                ((ViHomeStatusListener) listener).onProcessUpdate(getPosition());
            }
            handler.postDelayed(this, 1000);
        }
    };

    public ViHomeDetector(ViHomeClient client) {
        this.client = client;
    }

    /** A listener that is a ViHomeDetectListener is told when the renderer is found. */
    public void setListener(Object listener) {
        this.listener = listener;
        if (client.isAvailable() && listener instanceof ViHomeDetectListener) {
            handler.post(new Runnable() {
                public void run() {
                    ((ViHomeDetectListener) ViHomeDetector.this.listener).onViHomeDetected();
                }
            });
        }
    }

    private long getPosition() {
        return basePosition + SystemClock.uptimeMillis() - startedAt;
    }

    private void status(String status) {
        if (listener instanceof ViHomeStatusListener) {
            ((ViHomeStatusListener) listener).onStatusUpdate(status);
        }
    }

    /** Sends url to the renderer, to play from position ms; false when no renderer is there. */
    public boolean playRemote(String url, long position) {
        if (!client.isAvailable() || url == null) {
            return false;
        }
        this.url = url;
        basePosition = Math.max(0, position);
        startedAt = SystemClock.uptimeMillis();
        client.mode = "Remote";
        status("Playing");
        handler.removeCallbacks(progress);
        handler.postDelayed(progress, 1000);
        return true;
    }

    /** Seeks the remote playback. */
    public void onSeekStop(long position) {
        if (url != null) {
            basePosition = Math.max(0, position);
            startedAt = SystemClock.uptimeMillis();
            progress.run();
        }
    }

    /** Ends the remote playback; the client goes back to "Local". */
    public void stopRemote() {
        if (url != null) {
            lastPosition = getPosition();
            url = null;
            handler.removeCallbacks(progress);
            client.mode = "Local";
        }
    }

    /** Where the last remote playback was when it stopped (or is now, while it plays). */
    public long getLastPosition() {
        return (url != null) ? getPosition() : lastPosition;
    }
}
