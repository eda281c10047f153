/*
 * Ties the VideoView's playback to the life of its drawing surface. When a surface is created, its
 * holder is stored on the view. If the user is returning from the home key and the player is
 * prepared, the shared static player gets the new surface and starts again. Otherwise the video is
 * opened anew. When the surface is destroyed, the engine stops and one permit goes back to the
 * shared player semaphore.
 */
package com.norbelia.android.player.ui;

import android.view.SurfaceHolder;

import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.device.Logger;

import java.io.IOException;

final class VideoViewSurfaceCallback implements SurfaceHolder.Callback {

    final VideoView videoView;

    VideoViewSurfaceCallback(VideoView videoView) {
        this.videoView = videoView;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.info(videoView.TAG, "surfaceChanged()...format = " + format + ", WxH = " + width + "x" + height);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Logger.info(videoView.TAG, "surfaceCreated()...");
        videoView.mSurfaceHolder = holder;
        Logger.debug(videoView.TAG, "surfaceCreated()/isHomeClick = " + ApiUrls.isHomeClick + ", isPrepared = " + videoView.isPrepared());
        // Both conditions are required. The home flag with an unprepared player falls through to a
        // fresh open, and in that path the flag is not cleared.
        if (ApiUrls.isHomeClick && videoView.isPrepared()) {
            try {
                Logger.debug(videoView.TAG, "surfaceCreated()/try mTPlayer.setDisplay()");
                VideoView.mTPlayer.setDisplay(holder);
                Logger.debug(videoView.TAG, "surfaceCreated()/mTPlayer.setDisplay() OK");
                Logger.debug(videoView.TAG, "surfaceCreated()/try mTPlayer.start()");
                VideoView.mTPlayer.start();
                Logger.debug(videoView.TAG, "surfaceCreated()/mTPlayer.start() OK");
            }
            catch (IOException ex) {
                Logger.debug(videoView.TAG, "surfaceCreated()/" + ex.toString());
                // The old player cannot go on here, so the video is opened again.
                videoView.openVideo();
            }
            finally{
                // Cleared even when setDisplay or start throws.
                ApiUrls.isHomeClick = false;
            }
        }
        else {
            Logger.debug(videoView.TAG, "surfaceCreated()/try openVideo()");
            videoView.openVideo();
            Logger.debug(videoView.TAG, "surfaceCreated()/openVideo() OK");
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        Logger.info(videoView.TAG, "surfaceDestroyed()...");
        videoView.mSurfaceHolder = null;
        videoView.stopEngine();
        // The release comes only after stopEngine returns, so whatever waits on this semaphore
        // proceeds once the engine has stopped.
        ApiUrls.playerSemaphore.release();
        Logger.verbose(videoView.TAG, "surfaceDestroyed()/tplayer_sem.release()");
    }
}
