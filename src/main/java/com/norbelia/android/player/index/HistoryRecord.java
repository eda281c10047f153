/*
 * Holds one history entry: a path, its duration, the position reached and a timestamp, all public
 * and mutable.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.device.FileInfoUtil;

public final class HistoryRecord {
    
    public long   duration;
    public String path;
    public long   position;
    public long   timestamp;
    
    public HistoryRecord(String path, long duration, long position, long timestamp) {
        this.path = path;
        this.duration = duration;
        this.position = position;
        this.timestamp = timestamp;
    }
    
    @Override
    public final String toString() {
        // Shows age rather than the stored time, formatting current time minus timestamp, e.g. an
        // entry stamped 90000 ms ago is formatted from 90000.
        return "HistoryRecord [" + position 
                + "/" + duration 
                + ", " + FileInfoUtil.formatRelativeTime(System.currentTimeMillis() - timestamp) 
                + ", " + path 
                + "]";
    }
}
