/*
 * Holds one download's url, target and progress. The counters are changed by the download thread
 * and read elsewhere, so every accessor is synchronized.
 */
package com.norbelia.android.player.model;

/**
 * One entry of the download list. Status: 1 downloading, 2 finished, 3 waiting, 4 paused,
 * 5 failed or cancelled.
 */
public final class DownloadTask {
    public String downUrl;
    public String id;
    public String name;
    /** Directory of the file, without the trailing separator. */
    public String dir;
    /**
     * A new task starts at 3, waiting, until the download code sets another status.
     */
    private int status = 3;
    /**
     * Synchronized access also keeps these 64-bit counters from being read half-written, which
     * plain long fields allow.
     */
    private long length = 0;
    private long downLen = 0;

    public DownloadTask(String id, String downUrl, String dir, String name) {
        this.id = id;
        this.downUrl = downUrl;
        this.dir = dir;
        this.name = name;
    }

    public final synchronized int getStatus() {
        return status;
    }

    public final synchronized void setStatus(int status) {
        this.status = status;
    }

    public final synchronized long getLength() {
        return length;
    }

    public final synchronized void setLength(long length) {
        this.length = length;
    }

    public final synchronized long getDownLen() {
        return downLen;
    }

    public final synchronized void setDownLen(long downLen) {
        this.downLen = downLen;
    }
}
