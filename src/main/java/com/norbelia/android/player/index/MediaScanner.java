/*
 * Builds and checks the media index. reload walks the root storage without recursion, letting
 * MediaFileFilter (which reads excludedPaths and isMediaFile) choose what it sees, and packs the
 * results into a new MediaIndex. loadIndex instead reads the saved index from the SD card, first
 * restoring it from a backup file when needed, and sets up its items and key map. isIndexValid
 * compares an index with the folders on disk by per-folder media file count and total size.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.FileInfoUtil;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.device.PathUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

final class MediaScanner {

	/**
	 * Lower-cased full paths that MediaFileFilter skips unless scanExcludedDirs is set; matching
	 * is exact, and subfolders are never reached because the excluded parent is never pushed.
	 */
	final HashSet excludedPaths = new HashSet();

	public MediaScanner() {
           // Without a mounted card reload() reports the missing card; the filter compares lower case.
           File sdCard = Device.getSdCardDirectory();
           String sdCardPath = sdCard == null ? "" : sdCard.getPath().toLowerCase();

           // Each entry is the card path plus a fixed folder, e.g. a card at /sdcard gives
           // /sdcard/lost.dir.
           excludedPaths.add(sdCardPath + "/lost.dir");
           excludedPaths.add(sdCardPath + "/android");
           excludedPaths.add(sdCardPath + "/brut.googlemaps");
           excludedPaths.add(sdCardPath + "/navione");
           excludedPaths.add(sdCardPath + "/picstore");
           excludedPaths.add(sdCardPath + "/dbank/log");
	}

	/**
	 * Walks depth first with an explicit stack, appending one element to each of the six lists per
	 * media file so the lists stay aligned by index.
	 */
	private void scanDirectory(ArrayList fileNames, ArrayList directoryNames, ArrayList pureFileNames, ArrayList pureFilePaths, ArrayList fileSizes, ArrayList modifiedTimes, File startDir) {
		Stack pendingDirs = new Stack();
		pendingDirs.push(startDir.getPath());
		while (!pendingDirs.isEmpty()) {

			String dirPath = (String)pendingDirs.pop();
			// Normalized once per directory and shared by every file found in it.
			String filePath = PathUtils.normalize(dirPath);
			File dir = new File(dirPath);
                        File[] childList = null;
			Logger.verbose("<IndexLoader>", "searchDepthFirst() / path: " + dir.getAbsolutePath());

			// Excluded, hidden and .nomedia directories and non-media files are filtered out here;
			// listFiles returns null for an unreadable path, which is skipped.
			childList = dir.listFiles(new MediaFileFilter(this));
			if (childList != null) {
				if (childList.length == 0) {
					continue;
				}
				Logger.verbose("<IndexLoader>", "searchDepthFirst() / path: " + dir.getAbsolutePath());
				File[] subFile = childList;
				int count = subFile.length;
				for (int i = 0; i < count; i++) {
					File childFile = subFile[i];

					if (childFile.isDirectory()) {
						String childPath = childFile.getPath();
						// Children are pushed in listing order and popped in reverse, so the last
						// listed subdirectory is scanned first.
						pendingDirs.push(childPath);
					} else {
						Logger.verbose(
								                "<IndexLoader>",
								             	"searchDepthFirst() / found: " + childFile.getName());

						String fileName = childFile.getName();
						fileNames.add(fileName);
						// Adds the same dirPath object for every file in a directory, which lets
						// MediaIndex.writeTo write that path once.
						directoryNames.add(dirPath);
						modifiedTimes.add(Long.valueOf(childFile.lastModified()));
						fileSizes.add(Long.valueOf(childFile.length()));
						pureFileNames.add(PathUtils.normalize(fileName));
						pureFilePaths.add(filePath);
					}
				}

			} else {
				continue;
			}
		}
	}
	
	/**
	 * 
	 * @param currentIndex: Index to verify
	 * @return boolean: True if the index is still valid.
	 */
	public static boolean isIndexValid(MediaIndex currentIndex) {
        Logger.debug("<IndexLoader>", "checking if index is valid...");
        boolean noFolderFound = true;
        int count = 0;
        Map map = new HashMap();
        Map sizemap = new HashMap();
        
        int index = 0;
        // The entry count comes from MediaIndexCache.getIndexCount(), not from currentIndex; each
        // index below it reads currentIndex's arrays.
        count = MediaIndexCache.getIndexCount();
        Logger.debug("<IndexLoader>", "total index item: " + count);
        for (index = 0; index < count; index ++) {
            String folderPath = currentIndex.directories[index];
            // Entries with a null or empty directory are not tallied, so their folders are never
            // checked.
            if (folderPath != null && folderPath.length() != 0) {
                if (map.containsKey(folderPath)) {
                    // Tallies count and byte total per folder; e.g. entries of 100 and 300 bytes
                    // in /v give map 2 and sizemap 400.
                    map.put(folderPath, Integer.valueOf(1 + ((Integer)map.get(folderPath)).intValue()));
                    sizemap.put(folderPath, Long.valueOf(((Long)sizemap.get(folderPath)).longValue() + currentIndex.sizes[index]));
                } else {
                    map.put(folderPath, Integer.valueOf(1));
                    sizemap.put(folderPath, Long.valueOf(currentIndex.sizes[index]));
                    // noFolderFound stays true only if no entry has a non-empty directory.
                    noFolderFound = false;
                }
            }
        }
        
        // Invalid when every entry lacks a directory; an empty index (count 0) skips this and,
        // with no folders to check, is valid.
        if (count != 0 && noFolderFound) {
            Logger.warn("<IndexLoader>", "Index need re-scan: no valid path found");
            return false;
        }
        
        // The first folder that fails any check makes the whole index invalid.
        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            String folderPath = (String)entry.getKey();
            Integer fileCount = (Integer)entry.getValue();
            File folder = new File(folderPath);
            if (!folder.exists()) {
                Logger.warn("<IndexLoader>", folder + "/ not exists");
                return false;
            }
            
            // A folder that is now empty, or unreadable so listFiles returns null, is reported
            // invalid.
            File mediaFile[] = folder.listFiles();
            if (mediaFile == null || mediaFile.length == 0) {
                Logger.warn("<IndexLoader>", folder + "/ is empty (no files)");
                return false;
            }
            
            int mediaCount = 0;
            long folderSize = 0;
            
            File folderList[] = mediaFile;
            int fileTotal = folderList.length;
            for (int i = 0; i < fileTotal; i ++) {
               File childFile = folderList[i];
               // Recounts with the current isMediaFile rules, so changing the hidden-file or
               // small-file setting alone can make a stored index invalid.
               if (!childFile.isDirectory() && isMediaFile(childFile)) {
                   mediaCount ++;
                   folderSize += childFile.length();
               }
            }
            
            // Only count and total size per folder are compared; names and modification times are
            // not checked.
            if (mediaCount != fileCount.intValue()) {
                Logger.warn("<IndexLoader>", "total amounts changed");
                return false;
            }
            
            if (folderSize != ((Long)sizemap.get(folderPath)).longValue()) {
                Logger.warn("<IndexLoader>", "totle size changed");
                return false;
            }
        }
        
        return true;
    }

	/**
	 * 
	 * @param recFile: File to verify
	 * @return boolean: True if files is media file
	 */
	static boolean isMediaFile(File recFile) {
		boolean ret = false;
		// Hidden files are rejected before any type check unless showHiddenFiles is set.
		if (IndexStatus.showHiddenFiles || !recFile.isHidden()) {
			String mimetype = FileInfoUtil.getMimeType(recFile.getName());
			// Small files are left out only while the setting asks for it.
			long videoFloor = IndexStatus.hideSmallFiles ? 51200L : 0L;
			long audioFloor = IndexStatus.hideSmallFiles ? 5120L : 0L;
			// E.g. with hideSmallFiles on, a 40000-byte video fails (floor 51200), while a
			// 6000-byte audio file passes only if includeAudio is set (floor 5120).
			if (IndexStatus.includeAudio) {
				ret = (mimetype.startsWith("video/") && recFile.length() >= videoFloor)
						|| (mimetype.startsWith("audio/") && recFile.length() >= audioFloor);
			} else {
				ret = mimetype.startsWith("video/") && recFile.length() >= videoFloor;
			}
		}
		return ret;
	}

	/**
	 * Loads the saved media index, restoring it from the backup file when the index file is missing.
	 * @return MediaIndex: loaded media index
	 * @throws IndexVersionException if the saved index has another version
	 * @throws NoSdCardException if no SD card is mounted
	 * @throws IOException if the index can't be read
	 */
	public static MediaIndex loadIndex()
			throws IndexVersionException, NoSdCardException, IOException, MediaIndexException, ClassNotFoundException {
		FileInputStream fileInputStream = null;
		DataInputStream dataInputStream = null;

		MediaIndex recoveredList = null;

		// An unmounted card and a missing card directory both surface as NoSdCardException.
		if (!Device.isExternalStorageMounted()) {
			throw new NoSdCardException();
		}
		File root = Device.getSdCardDirectory();
		if (null == root || !root.exists()) {
			throw new NoSdCardException();
		}
		
		// The index lives on the SD card, while reload() scans Device.getRootStorage().
		File currentIndexFile = new File(root.getPath() + "/.tplayer/media.idx");

		boolean flag = false;
		// When media.idx is absent, media_old.idx is renamed into its place, so the backup is
		// consumed and later loads read the restored file.
		if (!currentIndexFile.exists()) {

			Logger.warn("<IndexLoader>", "file not found");
			File oldIndexFile = new File(root.getPath() + "/.tplayer/media_old.idx");
			if (!oldIndexFile.exists()) {
				// With neither file present the caller gets FileNotFoundException, an IOException.
				throw new FileNotFoundException();
			}
			Logger.verbose("<IndexLoader>", "found backup file");
			flag = oldIndexFile.renameTo(currentIndexFile);
			if (!flag) {
				Logger.error("<IndexLoader>", "can't restore from backup");
				throw new FileNotFoundException();
			}
			Logger.warn("<IndexLoader>", "restore from backup");
		}

		try {
			fileInputStream = new FileInputStream(currentIndexFile.getPath());
			dataInputStream = new DataInputStream(fileInputStream);
			recoveredList = new MediaIndex();
			

			// A version mismatch propagates as IndexVersionException once the finally block has
			// closed the streams.
			recoveredList.readFrom(dataInputStream);

			// readFrom doesn't create items or the key map, so these two calls must follow it
			// before setItem can succeed.
			recoveredList.allocateItems();
			
			recoveredList.buildKeyMap();
			
			if(recoveredList.getIndexMap()!=null)
			    Logger.verbose("<IndexLoader>", "initIndexMap" + recoveredList.getIndexMap());

			
		} finally {

			// Each close is guarded on its own so a failure closing the data stream still closes
			// the file stream; close errors are logged, not thrown.
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			} catch (IOException ex) {
				Logger.error("<IndexLoader>", ex.toString());
			}
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException ex) {
				Logger.error("<IndexLoader>", ex.toString());
			}
		}

		return recoveredList;
	}

	/**
	 * Rescans the root storage for media files.
	 * @return MediaIndex: reloaded media index 
	 * @throws NoSdCardException
	 */
	public final MediaIndex reload() throws NoSdCardException {
		if (!Device.isExternalStorageMounted()) {
			throw new NoSdCardException();
		}
		// The walk starts at Device.getRootStorage(), while the mount check reads external storage
		// state.
		File root = Device.getRootStorage();
		if (null == root || !root.exists()) {
			throw new NoSdCardException();
		}

		Logger.debug("<IndexLoader>", "reload() begin");
		MediaIndex returnIndex = new MediaIndex();

		ArrayList fileNames = new ArrayList();
		ArrayList directoryNames = new ArrayList();

		ArrayList pureFileNames = new ArrayList();
		ArrayList pureFilePaths = new ArrayList();

		ArrayList fileSizes = new ArrayList();
		ArrayList modifiedDates = new ArrayList();
		// Errors during the walk are logged and swallowed, so a failed scan still returns the
		// entries gathered before the failure.
		try {
			scanDirectory(fileNames, directoryNames, pureFileNames, pureFilePaths, fileSizes, modifiedDates, root);
		} catch (StackOverflowError error) {
			Logger.debug("<IndexLoader>", "reload() Overflow: "
					+ error.toString());
		} catch (Exception ex) {
			Logger.debug("<IndexLoader>", "reload() error: " + ex.toString());
		}
		
		// scanDirectory appends to all six lists for each file, so fileNames' size sizes every
		// array.
		int count = fileNames.size();

		// Records when the scan ended and the free space then; items and the key map are not set
		// up on this path.
		returnIndex.scanTime = System.currentTimeMillis();
		returnIndex.freeSpace = Device.getTotalAvailableSpace();
		returnIndex.names = (String[])fileNames.toArray(new String[count]);
		returnIndex.directories = (String[])directoryNames.toArray(new String[count]);
		
		returnIndex.fileNames = (String[])pureFileNames.toArray(new String[count]);
		returnIndex.filePaths = (String[])pureFilePaths.toArray(new String[count]);

		// Unboxed by hand because toArray can't fill a long[].
		returnIndex.sizes = new long[count];
		int index = 0;
		for (index = 0; index < count; index ++) {
			returnIndex.sizes[index] = ((Long)fileSizes.get(index)).longValue();
		}

		returnIndex.modifiedTimes = new long[count];
		for (index = 0; index < count; index ++) {
			returnIndex.modifiedTimes[index] = ((Long)modifiedDates.get(index)).longValue();
		}

		Logger.verbose("<IndexLoader>", "reload() / finished");
		return returnIndex;
	}
}
