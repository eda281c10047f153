/*
 * File and resource helpers for the download code. writeFile appends to a RandomAccessFile and,
 * when a write fails, checks card space to throw a more specific exception. createFile and
 * getDownloadDir place files in the download folders. loadProperties and loadDataBaseInit read
 * line-based resources through shared static reader fields that closeStreams closes and resets
 * after each load.
 */
package com.norbelia.android.player.service.file;

import android.content.Context;
import android.os.StatFs;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.App;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.device.NoSpaceException;
import com.norbelia.android.player.device.SDUnavailableException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class FileHelper {
  /**
   * getDownloadDir uses index 2 for .apk names and index 1 for everything else.
   */
  public static final String[] downloadDirs = new String[]{"/sdcard/TTDownload/image/", "/sdcard/TTDownload/multimedia/", "/sdcard/TTDownload/installapk/", "/sdcard/TTDownload/other/"};
  public static final String installDir = Device.getExternalStorage() + "/AppMarket/Install/";
  public static Reader reader = null;
  public static BufferedReader bufferedReader = null;
  public static InputStream inputStream = null;

  /**
   * Seeks to the current end before writing, so data is always appended whatever the file pointer
   * was. It returns data.length on success, 0 for null data and -1 when the write failed but space
   * seems sufficient; otherwise checkSdcardSpace throws.
   */
  public static int writeFile(RandomAccessFile randomAccessFile, byte[] data) throws NoSpaceException, SDUnavailableException {
    if (data != null) {
      if (randomAccessFile != null) {
        try {
          randomAccessFile.seek(randomAccessFile.length());
          randomAccessFile.write(data);
          return data.length;
        } catch (IOException e) {
          Logger.warn("<FileHelper>", "writeFile() / seek() or write failed: " + e.toString());
          checkSdcardSpace(data);
        }
      } else {
        checkSdcardSpace(data);
      }
      return -1;
    }
    return 0;
  }

  /**
   * The path is plain concatenation, so dirPath needs its trailing separator, as in
   * "/sdcard/TTDownload/" + "a.apk". An existing file is left as it is, and the File is returned
   * even if creating it failed.
   */
  public static File createFile(String dirPath, String fileName) {
    File dir = new File(dirPath);
    File file = new File(dirPath + fileName);
    if (!dir.exists()) {
      dir.mkdirs();
      try {
        file.createNewFile();
      } catch (IOException e) {
        Logger.warn("<FileHelper>", "createNewFile()" + fileName + " failed: " + e.toString());
      }
    } else if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        Logger.warn("<FileHelper>", "createNewFile()" + fileName + " failed: " + e.toString());
      }
    }
    return file;
  }

  public static String getDownloadDir(String fileName) {
    return fileName.endsWith(".apk") ? downloadDirs[2] : downloadDirs[1];
  }

  public static HashMap loadDefaultProperties() {
    return App.context != null ? loadProperties(App.context) : new HashMap();
  }

  /**
   * Reads "key:value" lines, skipping blank lines and lines starting with '#'. Only the first
   * colon splits, and the value is not trimmed: "a: b:c" stores key "a" with value " b:c". A
   * repeated key keeps its last value.
   */
  public static HashMap loadProperties(Context context) {
    HashMap hashMap;
    hashMap = new HashMap();
    try {
      if (context != null) {
        inputStream = context.getResources().openRawResource(R.raw.system);
        reader = new InputStreamReader(inputStream);
        bufferedReader = new BufferedReader(reader);
        while (true) {
          String line = bufferedReader.readLine();
          if (line != null) {
            line = line.trim();
            if (!(line.equals("") || line.charAt(0) == '#')) {
              int colon = line.indexOf(':');
              if (colon != -1) {
                hashMap.put(line.substring(0, colon), line.substring(colon + 1));
              }
            }
          } else {
            break;
          }
        }
      } else {
        Logger.warn("<FileHelper>", "context is null");
      }
    } catch (IOException e) {
      Logger.warn("<FileHelper>", "loadProperties() /  failed: " + e.toString());
    } finally {
      closeStreams();
    }
    return hashMap;
  }

  /**
   * Leaves a reserve of 4 blocks: with 4096-byte blocks and 10 available, writes under 24576 bytes
   * pass and the caller returns -1. Otherwise NoSpaceException is thrown, or
   * SDUnavailableException when no card is mounted.
   */
  private static void checkSdcardSpace(byte[] data) throws NoSpaceException, SDUnavailableException {
    if (Device.isExternalStorageMounted()) {
      long length = data.length;
      StatFs statFs = new StatFs(Device.getSdCardDirectory().getAbsolutePath());
      if (length < statFs.getBlockSize() * (statFs.getAvailableBlocks() - 4L)) {
        return;
      }
      throw new NoSpaceException(App.context.getString(R.string.tp_err_sdcard_no_enough_space));
    }
    throw new SDUnavailableException(App.context.getString(R.string.tp_err_sdcard_unavailable));
  }

  /**
   * Returns the trimmed, non-blank, non-comment lines of the asset in file order.
   */
  public static List loadDataBaseInit() {
    List arrayList;
    arrayList = new ArrayList(150);
    try {
      inputStream = App.context.getAssets().open("database_init.properties");
      reader = new InputStreamReader(inputStream);
      bufferedReader = new BufferedReader(reader);
      while (true) {
        String line = bufferedReader.readLine();
        if (line != null) {
          line = line.trim();
          if (!(line.equals("") || line.charAt(0) == '#')) {
            arrayList.add(line);
          }
        } else {
          break;
        }
      }
    } catch (IOException e) {
      Logger.warn("<FileHelper>", "loadDataBaseInit() /  failed: " + e.toString());
    } finally {
      closeStreams();
    }
    return arrayList;
  }

  public static boolean deleteFile(String path) {
    File file = new File(path);
    // Deleting a nonexistent file counts as success.
    return file.exists() ? file.delete() : true;
  }

  /**
   * A nonexistent file reports length 0.
   */
  public static long getFileLength(String path) {
    long length;
    File file = new File(path);
    if (file.exists()) {
      length = file.length();
    } else {
      length = 0;
    }
    return length;
  }

  /**
   * Each stream is closed separately so one failure does not skip the others; a field is reset to
   * null only after its close succeeds.
   */
  private static void closeStreams() {
    if (bufferedReader != null) {
      try {
        bufferedReader.close();
        bufferedReader = null;
      } catch (IOException e) {
        Logger.warn("<FileHelper>", "closeStream() / bufferedReader.close(); failed: " + e.toString());
      }
    }
    if (reader != null) {
      try {
        reader.close();
        reader = null;
      } catch (IOException e) {
        Logger.warn("<FileHelper>", "closeStream() / reader.close() failed: " + e.toString());
      }
    }
    if (inputStream != null) {
      try {
        inputStream.close();
        inputStream = null;
      } catch (IOException e) {
        Logger.warn("<FileHelper>", "closeStream() / inputStream.close() failed: " + e.toString());
      }
    }
  }
}
