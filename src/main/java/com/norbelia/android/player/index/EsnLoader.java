/*
 * Keeps a device serial number (esn) as an int in two places: the "wifi_esn" entry of the "esn"
 * shared preferences, and a small binary file under .tplayer in the storage directory. loadEsn
 * tries the preferences first and falls back to the file, copying a value found there back into
 * the preferences. saveEsn writes both, passing the file through a backup (esn_old.id) and a
 * temporary file (esn_new.id). loadEsn restores the backup when esn.id is missing, so an
 * interrupted save still leaves a readable copy. The value -1 means "none" and is never stored.
 */
package com.norbelia.android.player.index;

import android.content.Context;
import android.content.SharedPreferences;

import com.norbelia.android.player.app.App;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class EsnLoader {
    private static final String TAG = "<EsnLoader>";
    /**
     * Paths appended to the storage directory: the live file, the temporary copy being written,
     * and the backup of the previous live file.
     */
    private static final String id_file = "/.tplayer/esn.id";
    private static final String id_file_new = "/.tplayer/esn_new.id";
    private static final String id_file_old = "/.tplayer/esn_old.id";

    /**
     * Returns the stored esn, or -1 when the file has a version other than 1. Throws
     * FileNotFoundException when neither esn.id nor esn_old.id exists, and other IOExceptions from
     * reading, such as an EOFException for a file under eight bytes.
     */
    public static int loadEsn(Context context) throws IOException {
        int esn;
        if (context != null) {
            // -1 is the default for a missing key, so a stored value is used only when it differs
            // from -1.
            esn = context.getSharedPreferences("esn", Context.MODE_PRIVATE).getInt("wifi_esn", -1);
            if (-1 != esn) {
                Logger.verbose(TAG, "get esn " + Integer.toHexString(esn) + " from prefs");
            }
        } else {
            // Without a Context the preferences are skipped and the file is always read.
            esn = -1;
        }
        if (-1 == esn) {
            File file = new File(getStorageDir().getPath() + id_file);
            if (!file.exists()) {
                Logger.warn(TAG, file.getName() + " not found");
                // saveEsn moves esn.id to esn_old.id before writing, so a save interrupted between
                // those steps leaves only the backup; renaming it back makes it the live file
                // again.
                File backupFile = new File(getStorageDir().getPath() + id_file_old);
                if (!backupFile.exists()) {
                    throw new FileNotFoundException();
                }
                Logger.verbose(TAG, "found backup file");
                if (!backupFile.renameTo(file)) {
                    Logger.warn(TAG, "rename " + backupFile.getName() + " to " + file.getName() + " Failed");
                    throw new FileNotFoundException();
                }
                Logger.warn(TAG, "rename " + backupFile.getName() + " to " + file.getName() + " OK");
            }
            FileInputStream fis = null;
            DataInputStream dis = null;
            try {
                fis = new FileInputStream(file.getPath());
                dis = new DataInputStream(fis);
                // The file holds a format version followed by the esn
                int fileVersion = dis.readInt();
                // The file holds two big-endian ints, as written by saveEsn: esn 0x12AB is stored
                // as 00 00 00 01 00 00 12 AB.
                esn = dis.readInt();
                if (fileVersion != 1) {
                    esn = -1;
                } else if (-1 != esn) {
                    Logger.verbose(TAG, "get esn " + Integer.toHexString(esn) + " from esn.id");
                    // Caching the value lets the next call return from the preferences; with a
                    // null Context this does nothing.
                    storeEsnToPrefs(context, esn);
                }
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        Logger.error(TAG, e.toString());
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Logger.error(TAG, e.toString());
                    }
                }
            }
        }
        return esn;
    }

    /**
     * External storage when mounted, otherwise the app's files directory; null when neither is
     * available.
     */
    private static File getStorageDir() {
        if (Device.isExternalStorageMounted()) {
            return Device.getSdCardDirectory();
        }
        if (App.instance != null) {
            return App.instance.getFilesDir();
        }
        return null;
    }

    /**
     * Does nothing when context is null or esn is -1. Otherwise stores the value in the
     * preferences first, then replaces esn.id by way of esn_old.id and esn_new.id. Any exception
     * in that sequence is logged and rethrown as EsnSaveException, with the preferences already
     * updated.
     */
    public static void saveEsn(Context context, int esn) throws EsnSaveException {
        DataOutputStream dos = null;
        if (context != null && -1 != esn) {
            storeEsnToPrefs(context, esn);
            File tempFile = null;
            File backupFile = null;
            File targetFile = null;
            try {
                File dir = new File(getStorageDir().getPath() + "/.tplayer");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                targetFile = new File(getStorageDir().getPath() + id_file);
                // The existing esn.id is moved aside to esn_old.id after removing an older backup;
                // if the older backup cannot be deleted, no backup is made and esn.id stays in
                // place.
                if (targetFile.exists()) {
                    boolean canBackup = false;
                    backupFile = new File(getStorageDir().getPath() + id_file_old);
                    if (!backupFile.exists()) {
                        canBackup = true;
                    } else if (backupFile.delete()) {
                        Logger.debug(TAG, backupFile.getName() + " found, delete OK");
                        canBackup = true;
                    } else {
                        Logger.warn(TAG, backupFile.getName() + " found, but fail to delete");
                    }
                    if (canBackup) {
                        if (targetFile.renameTo(backupFile)) {
                            Logger.verbose(TAG, "rename " + targetFile.getName() + " to " + backupFile.getName() + " OK");
                        } else {
                            Logger.warn(TAG, "rename " + targetFile.getName() + " to " + backupFile.getName() + " Failed");
                        }
                    }
                }
                // The new value goes to esn_new.id first, so esn.id is not partly written.
                tempFile = new File(getStorageDir().getPath() + id_file_new);
                dos = new DataOutputStream(new FileOutputStream(tempFile));
                dos.writeInt(1);
                dos.writeInt(esn);
                Logger.verbose(TAG, "write to new file OK");
                boolean canReplace = true;
                // The rename below needs the target name free. If esn.id is still there because
                // its backup rename failed, and it cannot be deleted, the old file is kept and the
                // new one is removed in the finally block.
                if (targetFile.exists()) {
                    if (targetFile.delete()) {
                        Logger.debug(TAG, targetFile.getName() + "found, delete OK");
                    } else {
                        Logger.warn(TAG, targetFile.getName() + " found, but fail to delete");
                        canReplace = false;
                    }
                }
                if (canReplace) {
                    if (tempFile.renameTo(targetFile)) {
                        Logger.verbose(TAG, "rename " + tempFile.getName() + " to " + targetFile.getName() + " OK");
                    } else {
                        Logger.warn(TAG, "rename " + tempFile.getName() + " to " + targetFile.getName() + " Failed");
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
                throw new EsnSaveException();
            } finally {
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e) {
                        Logger.error(TAG, e.toString());
                    }
                }
                // Put the backup back if the new file did not take its place, then remove leftovers
                try {
                    // If esn.id is gone, because the final rename failed or an exception came
                    // between the two renames, the backup becomes esn.id again. In the normal case
                    // the backup is then deleted, leaving only the new esn.id.
                    if (!targetFile.exists() && backupFile != null && backupFile.exists()) {
                        if (backupFile.renameTo(targetFile)) {
                            Logger.warn(TAG, backupFile.getName() + " rename to " + targetFile.getName() + "OK");
                        } else {
                            Logger.error(TAG, backupFile.getName() + " rename to " + targetFile.getName() + "Failed");
                        }
                    }
                    if (backupFile != null && backupFile.exists()) {
                        if (backupFile.delete()) {
                            Logger.debug(TAG, "delete " + backupFile.getName() + " OK");
                        } else {
                            Logger.warn(TAG, "delete " + backupFile.getName() + " Failed");
                        }
                    }
                    if (tempFile != null && tempFile.exists()) {
                        if (tempFile.delete()) {
                            Logger.debug(TAG, "delete " + tempFile.getName() + " OK");
                        } else {
                            Logger.warn(TAG, "delete " + tempFile.getName() + " Failed");
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Writes only a non -1 value with a Context; commit writes synchronously, so a loadEsn right
     * after sees it.
     */
    private static void storeEsnToPrefs(Context context, int esn) {
        if (context != null && -1 != esn) {
            SharedPreferences.Editor editor = context.getSharedPreferences("esn", Context.MODE_PRIVATE).edit();
            editor.putInt("wifi_esn", esn);
            editor.commit();
            Logger.verbose(TAG, "put esn " + Integer.toHexString(esn) + " to prefs");
        }
    }
}
