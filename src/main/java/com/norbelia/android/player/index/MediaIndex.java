/*
 * Holds a scan result as parallel arrays indexed by entry: raw name and directory, normalized
 * forms of both, size and modification time. readFrom and writeTo share one binary layout (version
 * 1, scan time, free space, count, then each entry), which stores a directory only when it differs
 * from the previous entry's. After reading, allocateItems and buildKeyMap set up the items array
 * and the "directory/name" to position map that setItem relies on.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.App;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.NoSpaceException;
import com.norbelia.android.player.device.PathUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

final class MediaIndex {
    
    /**
     * Entry i is described by element i of every array; readFrom and MediaScanner.reload give them
     * all one length.
     */
    String[] names = null;
    String[] directories = null;

    String[] fileNames = null;               
    String[] filePaths = null; 
    
    long[] sizes =  null;
    long[] modifiedTimes = null;
    long scanTime = -1L;
    long freeSpace = 0;
    /**
     * Stays null until allocateItems runs, and also when the index has no entries.
     */
    SnapshotInfo[] items = null;   
    /**
     * Maps "directory/name" to the entry's position; filled by buildKeyMap.
     */
    private ConcurrentHashMap indexMap = new ConcurrentHashMap();
         
    public final ConcurrentHashMap getIndexMap(){
        return indexMap;
    }

    final void readFrom(DataInputStream dataStream) throws IndexVersionException, IOException
    {
        // Any version other than 1 throws before the index fields are touched.
        int version = dataStream.readInt();
        if (1 != version) {
            throw new IndexVersionException(this);
        }
        scanTime = dataStream.readLong();
        freeSpace = dataStream.readLong();
        int count = dataStream.readInt();
        
        names = new String[count];
        directories = new String[count];
        fileNames = new String[count];
        filePaths = new String[count];
        
        sizes = new long[count];
        modifiedTimes = new long[count];
        
        boolean isSameDirectory = false;
        String lastDirectory = null;
        for (int i = 0; i < count; i ++) {
            
            names[i] = dataStream.readUTF();
            
            // A true flag means the entry shares the previous entry's directory, which writeTo
            // left out.
            isSameDirectory = dataStream.readBoolean();
            if (!isSameDirectory) {
                directories[i] = dataStream.readUTF();
                lastDirectory = directories[i];
            } else {
                directories[i] = lastDirectory;
            }
            
            // The normalized forms are derived on read; writeTo never stores them.
            fileNames[i] = PathUtils.normalize(names[i]);
            filePaths[i] = PathUtils.normalize(directories[i]);
            
            sizes[i] = dataStream.readLong();
            modifiedTimes[i] = dataStream.readLong();
        }
    }
    
	/**
	 * Compares an estimated size with free space before writing anything, so a NoSpaceException
	 * leaves the stream untouched.
	 */
	final void writeTo(DataOutputStream dataStream) throws NoSpaceException, IOException {
        long availableSpace = Device.getTotalAvailableSpace();
        
        // estimated size: 24 bytes of header plus every entry
        long storeSize = 24L;
        // Each entry adds name length + 8, directory length + 8 and 16 for size and time; e.g.
        // "a.mp4" in "/sdcard/v" adds 13 + 17 + 16 = 46. Lengths are counted in chars.
        for (int i = 0; i < names.length; i ++) {
            int nameSize = names[i] == null ? 0 : names[i].length();
            nameSize += 8;
            long fileSize = nameSize + storeSize;
            
            int directorySize = directories[i] == null ? 0 : directories[i].length();
            directorySize += 8;
            
            storeSize = directorySize + fileSize + 8L + 8L;
        }
        
		if (availableSpace < storeSize) {
			throw new NoSpaceException(App.context.getString(R.string.tp_err_sdcard_no_enough_space));
		}
		
        boolean isSameDirectory = false;
        String lastDirectory = null;
        
        dataStream.writeInt(1);
        dataStream.writeLong(scanTime);
        dataStream.writeLong(freeSpace);
        dataStream.writeInt(names.length);
        for (int i = 0; i < names.length; i ++) {
            dataStream.writeUTF(names[i]);
            
            // Compares references: entries from one scanned directory, or read back from one,
            // share a single String object, so each run of them writes the path once.
            isSameDirectory = directories[i] == lastDirectory;
            if (isSameDirectory) {
               dataStream.writeBoolean(true);
            } else {
                dataStream.writeBoolean(false);
                dataStream.writeUTF(directories[i]);
                lastDirectory = directories[i];
            }
            
            dataStream.writeLong(sizes[i]);
            dataStream.writeLong(modifiedTimes[i]);
        }
	}
	
	/**
	 * Returns false for a null argument or an unknown key; otherwise stores at the mapped position
	 * when items is long enough.
	 */
	public final boolean setItem(String itemKey, SnapshotInfo item) {
      boolean ret = false;
      if(itemKey == null || item == null || indexMap == null || !indexMap.containsKey(itemKey)) {
          ret = false;
      } else {
          int itemPos = ((Integer)indexMap.get(itemKey)).intValue();
          if(itemPos < items.length) {
              items[itemPos] = item;
              ret = true;
          }
      }
      return ret;
  }
	
	/**
	 * Keeps the first position for a duplicate key, and adds nothing on repeat calls for keys
	 * already present.
	 */
	public final void buildKeyMap(){        
        int count = size();
        for (int i = 0; i < count; i ++) {
            String key = directories[i] + "/" + names[i];
            if (!indexMap.containsKey(key)) {
                indexMap.put(key, Integer.valueOf(i));
            }
        }
    }
	
    final int size() {
        // An index never read or built has null names and reports 0.
        return names == null ? 0 : names.length;
    }
    
    /**
     * With no entries items stays null rather than becoming an empty array.
     */
    final void allocateItems() {
        if (names != null && names.length != 0) {
            items = new SnapshotInfo[names.length];
        }
    }
}
