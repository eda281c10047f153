package com.norbelia.android.player.ui;

/**
 * Unchecked exception that carries the VideoView that raised it.
 */
public final class VideoViewException extends RuntimeException {

    final VideoView videoView;

    public VideoViewException(VideoView videoviewobj, String message) {
        super(message);
        videoView = videoviewobj;
    }
}
