/*
 * Keeps play records in a concurrent map keyed by path or URL key, loads them through
 * HistoryLoader and writes them back to a file, reporting each outcome to an optional Handler. Two
 * lazily created singletons exist, a local HistoryStore and an OnlineHistoryStore. Subclasses
 * supply timeout, version and the three files, and save needs all three files to be non-null.
 * Every change to the map (update, remove, rename, refresh) sends 912 so a screen can redraw.
 * refresh and save are synchronized on the instance, while the map itself is read and changed
 * without that lock.
 */
package com.norbelia.android.player.index;

import android.os.Handler;
import android.os.Message;

import com.norbelia.android.player.device.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Play history: records keyed by path (local) or URL key (online), saved in a file with the same
 * current/_old/_new rotation the other writers use. Reports to the handler: 902 saved, 903 save
 * failed, 904 loaded, 905 load failed, 906 different version, 912 records changed.
 */
public abstract class HistoryBase {
    private static final String TAG = "<History>";

    private static HistoryBase localHistory;
    private static HistoryBase networkHistory;

    long timeout;
    int historyVersion;
    /** Current, backup and temporary file. */
    File file;
    File backupFile;
    File tempFile;

    private Handler handler;
    /**
     * Maps each key to its HistoryRecord, so update, remove and rename can run from any thread
     * without the instance lock; getRecords and getHistoryMap hand out this live map, not a copy.
     */
    private final ConcurrentHashMap records = new ConcurrentHashMap();

    /** The local history, the one the library screen shows. */
    public static HistoryBase getInstance() {
        return getLocalHistory();
    }

    public static synchronized HistoryBase getLocalHistory() {
        if (localHistory == null) {
            localHistory = new HistoryStore();
        }
        return localHistory;
    }

    public static synchronized HistoryBase getNetworkHistory() {
        if (networkHistory == null) {
            networkHistory = new OnlineHistoryStore();
        }
        return networkHistory;
    }

    public static boolean isHistoryMessage(int what) {
        // Codes 900 to 999 belong to history, a range that covers every code this class sends.
        return what >= 900 && what <= 999;
    }

    public final File getFile() {
        return file;
    }

    public final File getBackupFile() {
        return backupFile;
    }

    public final void init(Handler handler) {
        this.handler = handler;
    }

    public final void setHandler(Handler handler) {
        init(handler);
    }

    private void sendMessage(int what) {
        // Read once into a local so a concurrent init that changes the handler cannot slip in
        // between the null check and the send.
        Handler h = handler;
        if (h != null) {
            h.sendMessage(Message.obtain(h, what));
        }
    }

    /** Reads the records from the file, replacing those in memory. */
    public final synchronized void refresh() {
        try {
            HistoryList list = HistoryLoader.loadHistory(this);
            // A null list means no file could be read; turning it into an IOException makes it
            // send 905 like any other read failure.
            if (list == null) {
                throw new IOException("no history file");
            }
            // The map is cleared only after a successful load, so on any failure the records in
            // memory stay as they were.
            records.clear();
            for (Iterator it = list.getRecords().iterator(); it.hasNext();) {
                HistoryRecord record = (HistoryRecord) it.next();
                records.put(record.path, record);
            }
            Logger.debug(TAG, "loaded " + records.size() + " records");
            sendMessage(904);
        } catch (HistoryVersionException e) {
            Logger.warn(TAG, e.toString());
            sendMessage(906);
        } catch (IOException e) {
            Logger.warn(TAG, e.toString());
            sendMessage(905);
        }
        // Sent on every path, after the load result, so listeners redraw whether or not the load
        // succeeded.
        sendMessage(912);
    }

    public final void reload() {
        refresh();
    }

    /** Writes the records: current to _old, write _new, _new to current, _old back on failure. */
    public final synchronized void save() {
        // Without all three files nothing is written and 903 is sent at once.
        if (file == null || backupFile == null || tempFile == null) {
            sendMessage(903);
            return;
        }
        HistoryList list = new HistoryList();
        // The values are copied into an ArrayList first, so the list being written is fixed even
        // if the map changes during the write.
        list.getRecords().addAll(new ArrayList(records.values()));
        DataOutputStream out = null;
        boolean saved = false;
        try {
            File dir = file.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The current file is moved to the backup before writing, so the finally block can
            // restore it if the write fails.
            if (file.exists()) {
                if (backupFile.exists()) {
                    backupFile.delete();
                }
                file.renameTo(backupFile);
            }
            out = new DataOutputStream(new FileOutputStream(tempFile));
            list.writeTo(out);
            // Closed before the rename so the data is flushed; out is then nulled so the finally
            // block does not close it a second time.
            out.close();
            out = null;
            if (file.exists()) {
                file.delete();
            }
            // Only a successful rename of the temporary file counts as saved; an exception while
            // writing leaves saved false, so 903 is sent.
            saved = tempFile.renameTo(file);
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.error(TAG, e.toString());
                }
            }
            // If the current file is gone, because it was moved to the backup and never replaced,
            // the backup is moved back; backup and temporary files are then deleted in every case.
            if (!file.exists() && backupFile.exists()) {
                backupFile.renameTo(file);
            }
            backupFile.delete();
            tempFile.delete();
        }
        sendMessage(saved ? 902 : 903);
    }

    public final void commit() {
        save();
    }

    public final void update(String key, long timestamp, long position, long duration) {
        // Replaces any record under the same key; HistoryRecord's constructor takes duration
        // before position, the reverse of this method's parameters.
        records.put(key, new HistoryRecord(key, duration, position, timestamp));
        sendMessage(912);
    }

    public final ConcurrentHashMap getRecords() {
        return records;
    }

    public final ConcurrentHashMap getHistoryMap() {
        return records;
    }

    public final void remove(String path) {
        records.remove(path);
        sendMessage(912);
    }

    public final void rename(String newPath, String oldPath) {
        // When oldPath has no record nothing changes and no 912 is sent; otherwise the same record
        // object is kept and only its path and key change.
        HistoryRecord record = (HistoryRecord) records.remove(oldPath);
        if (record != null) {
            record.path = newPath;
            records.put(newPath, record);
            sendMessage(912);
        }
    }

    /** The most recently played record, or null. */
    public final HistoryRecord getLastRecord() {
        HistoryRecord last = null;
        // Linear scan over all records; among equal timestamps the first one the iterator meets
        // wins, and the map's iteration order is unspecified.
        for (Iterator it = records.values().iterator(); it.hasNext();) {
            HistoryRecord record = (HistoryRecord) it.next();
            if (last == null || record.timestamp > last.timestamp) {
                last = record;
            }
        }
        return last;
    }
}
