/*
 * Runs beside an open in progress and reports a fault if the open does not finish in time. It
 * snapshots the static player and three ApiUrls settings, then polls every 20 ms. Waiting ends
 * once the view is prepared, stops initializing, or any snapshot changes. Only if none of these
 * happened does it flag the timeout, release the player semaphore and call onFault.
 */
package com.norbelia.android.player.ui;

import android.os.Looper;

import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.device.ErrorMessages;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.device.UriUtils;
import com.norbelia.media.TPlayerServer;

final class VideoViewTimeoutThread extends Thread {

    final VideoView videoView;

    VideoViewTimeoutThread(VideoView videoView) {
        super();
        this.videoView = videoView;
    }

    @Override
    public final void run() {
        TPlayerServer player = VideoView.mTPlayer;
        boolean isServerTimeout = ApiUrls.isServerTimeout;
        boolean isResRaw = ApiUrls.isResRaw;
        int loopCount = ApiUrls.loopCount;
        int i = 0;
        // The limit is 10 s by default. For raw resources it is 30 s when loopCount is 1 and 60 s
        // otherwise, which allows 1500 or 3000 polls of 20 ms.
        int timeoutSeconds = 10;
        if(ApiUrls.isResRaw) {
            timeoutSeconds = (1 == ApiUrls.loopCount ? 30 : 60);
        }
        // Wait until the player is prepared, replaced or reconfigured, the open has ended (failed or
        // stopped), or the timeout elapses
        do {
            try {
                Thread.sleep(20);
            }
            catch(InterruptedException interruptedexception) {
            }
            ++i;
        } while (videoView.isInitializing() && !videoView.isPrepared() && player == VideoView.mTPlayer && loopCount == ApiUrls.loopCount && isResRaw == ApiUrls.isResRaw && isServerTimeout == ApiUrls.isServerTimeout && i * 20 < timeoutSeconds * 1000);

        if(videoView.isInitializing() && !videoView.isPrepared() && player == VideoView.mTPlayer && loopCount == ApiUrls.loopCount && isResRaw == ApiUrls.isResRaw && isServerTimeout == ApiUrls.isServerTimeout) {
            // onFault runs on this thread, so the thread gets its own Looper. Looper.loop then
            // blocks here until that looper quits.
            Looper.prepare();
            // i counts polls, not measured time. The integer division reports whole seconds, so
            // 500 polls read as 10s.
            String reason = "openVideo() / No reponse in " + i * 20 / 1000 + "s";
            String url = UriUtils.getUrlString(videoView.mUri);
            String suggestion = ErrorMessages.getInstance().getSuggestion(url);
            ApiUrls.openTimedOut = true;
            ApiUrls.playerSemaphore.release();
            Logger.verbose(videoView.TAG, "openVideo()/tplayer_sem.release()");
            videoView.onFault(reason, url, suggestion);
            Looper.loop();
        }
    }

}
