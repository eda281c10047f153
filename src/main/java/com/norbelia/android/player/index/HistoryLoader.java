/*
 * Loads a HistoryList from the file named by a HistoryBase, first restoring that file from the
 * backup file when it is missing.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.device.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class HistoryLoader {
    /**
     * Returns null when history, either file or the file's parent is null, and creates the parent
     * directory if needed. Throws FileNotFoundException when neither file exists or the backup
     * cannot be renamed, and passes on HistoryVersionException and IOException from readFrom.
     */
    public static HistoryList loadHistory(HistoryBase history) throws HistoryVersionException, IOException {
        if (history == null) {
            return null;
        }
        File file = history.getFile();
        File backupFile = history.getBackupFile();
        if (file == null || backupFile == null) {
            return null;
        }
        File parentFile = file.getParentFile();
        if (parentFile == null) {
            return null;
        }
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        if (!file.exists()) {
            Logger.warn("<HistoryLoader>", file.getName() + " not found");
            if (!backupFile.exists()) {
                throw new FileNotFoundException();
            }
            Logger.verbose("<HistoryLoader>", "found backup file");
            // Renaming instead of copying makes the backup the main file, so it is read from the
            // usual path below.
            if (backupFile.renameTo(file)) {
                Logger.warn("<HistoryLoader>", "rename " + backupFile.getName() + " to " + file.getName() + " OK");
            } else {
                Logger.warn("<HistoryLoader>", "rename " + backupFile.getName() + " to " + file.getName() + " Failed");
                throw new FileNotFoundException();
            }
        }
        FileInputStream fis = null;
        DataInputStream dis = null;
        try {
            fis = new FileInputStream(file.getPath());
            dis = new DataInputStream(fis);
            HistoryList records = new HistoryList();
            records.readFrom(dis);
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    Logger.error("<HistoryLoader>", e.toString());
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e2) {
                    Logger.error("<HistoryLoader>", e2.toString());
                }
            }
            return records;
        } catch (Throwable th) {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e3) {
                    Logger.error("<HistoryLoader>", e3.toString());
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e4) {
                    Logger.error("<HistoryLoader>", e4.toString());
                }
            }
            throw th;
        }
    }
}
