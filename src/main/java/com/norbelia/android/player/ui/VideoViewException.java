/*
 * An unchecked exception that carries a message and the VideoView it concerns, readable within the
 * package.
 */
package com.norbelia.android.player.ui;

public final class VideoViewException extends RuntimeException {

    final VideoView videoView;

    public VideoViewException(VideoView videoView, String message) {
        super(message);
        this.videoView = videoView;
    }
}
