/*
 * Holds playback history records in memory and reads or writes them in a binary layout. The layout
 * is the version int 1 and the record count, then each record's path as modified UTF followed by
 * its duration, position and timestamp as longs. readFrom and writeTo must keep the same field
 * order.
 */
package com.norbelia.android.player.index;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class HistoryList {
    private ArrayList records = null;

    public HistoryList() {
        this.records = new ArrayList();
    }

    /**
     * Returns the live list, not a copy; changes made through it are what writeTo saves.
     */
    public final ArrayList getRecords() {
        return this.records;
    }

    /**
     * A version other than 1 throws before the list is cleared. An IOException partway through
     * leaves the records read so far.
     */
    final void readFrom(DataInputStream dis) throws HistoryVersionException, IOException {
        if (dis.readInt() != 1) {
            throw new HistoryVersionException(this);
        }
        int size = dis.readInt();
        this.records.clear();
        for (int i = 0; i < size; i++) {
            HistoryRecord record = new HistoryRecord(null, 0L, 0L, 0L);
            record.path = dis.readUTF();
            record.duration = dis.readLong();
            record.position = dis.readLong();
            record.timestamp = dis.readLong();
            this.records.add(record);
        }
    }

    final void writeTo(DataOutputStream dos) throws IOException {
        dos.writeInt(1);
        int size = this.records.size();
        dos.writeInt(size);
        for (int i = 0; i < size; i++) {
            dos.writeUTF(((HistoryRecord) this.records.get(i)).path);
            dos.writeLong(((HistoryRecord) this.records.get(i)).duration);
            dos.writeLong(((HistoryRecord) this.records.get(i)).position);
            dos.writeLong(((HistoryRecord) this.records.get(i)).timestamp);
        }
    }

    public final void clear() {
        this.records.clear();
    }

    final int size() {
        return this.records.size();
    }
}
