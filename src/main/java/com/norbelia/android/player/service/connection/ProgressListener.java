/*
 * Receives everything a download reports: numbered messages with optional data, progress as
 * absolute positions, a chance to rename the file from the server's Content-disposition header,
 * and the callbacks made on pause and cancel.
 */
package com.norbelia.android.player.service.connection;

/**
 * Callback of a download ConnectionTask (type 1112). Message codes: 5 failed, 33 not enough
 * space, 34 SD card unavailable, 39 total size (data: Long), 40 server ignored the range, 10003
 * fallback file in use (data: its path).
 */
public interface ProgressListener {
    void onReceiveMessage(int code);

    void onReceiveMessage(int code, Object data);

    /**
     * Maps a Content-disposition header to the file name to use, or null to keep the current one.
     */
    String changeFileName(String contentDisposition);

    /**
     * done and total are absolute positions in the whole file; first is true for the report made
     * when the body starts, finished for the one made at its end.
     */
    void onProgressChanged(long done, long total, boolean finished, boolean first);

    void pauseCallback();

    void cancelCallback();
}
