/*
 * Handles messages for a VideoView. Message 0 passes the view's duration to its context's
 * notifyPrepared, and any other value is only logged. The no-argument Handler binds to the
 * creating thread's Looper, so it must be built on a thread that has one.
 */
package com.norbelia.android.player.ui;

import android.os.Handler;
import android.os.Message;

import com.norbelia.android.player.app.ConsoleActivity;
import com.norbelia.android.player.device.Logger;

final class VideoViewHandler extends Handler {

    final VideoView videoView;

    VideoViewHandler(VideoView videoView) {
        super();
        this.videoView = videoView;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                Logger.debug(videoView.TAG, "MESSAGE_PREPARED");
                // The context is cast to ConsoleActivity, so any other context type throws
                // ClassCastException here.
                if (videoView.mCtx != null) {
                    ((ConsoleActivity) videoView.mCtx).notifyPrepared(videoView.mDuration);
                }
                break;
            default:
                Logger.debug(videoView.TAG, "Undefined Message: " + message.what);
                break;
        }
        super.handleMessage(message);
    }
}
