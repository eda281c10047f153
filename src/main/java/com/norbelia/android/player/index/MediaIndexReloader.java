/*
 * Rebuilds the media index in the background. It scans media into a MediaIndex and saves it under
 * the .tplayer folder on external storage. The save writes a new file and swaps it in, keeping the
 * previous file as a backup until the swap ends. It then publishes the index into MediaIndexCache
 * static fields and may refresh the cache. Missing storage, lack of space and save errors each set
 * MediaIndexCache.state to 0 and send their own message code. Message 151 is sent when the run
 * ends.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.App;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.device.NoSpaceException;
import com.norbelia.android.player.service.cache.CacheRefreshState;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Each run performs one complete reload; the only per-instance state is the fullReload flag chosen
 * at construction.
 */
final class MediaIndexReloader implements Runnable {
    private final boolean fullReload;

    /**
     * When fullReload is true, the whole cache is cleared after saving. When false, only obsolete entries
     * are cleaned.
     */
    MediaIndexReloader(boolean fullReload) {
        this.fullReload = fullReload;
    }

    @Override
    public final void run() {
        // These flags span the whole run: canReplace turns false only when media.idx cannot be
        // deleted, which skips the final rename, and failureReported suppresses the success log
        // once a failure message was sent.
        boolean backupSlotFree = false;
        boolean canReplace = true;
        boolean failureReported = false;
        Logger.info("<Index>", "reloadEntriesAsync()..."); //$NON-NLS-1$
        MediaIndexCache.interrupt();
        MediaScanner scanner = new MediaScanner();
        try {
            try {
                // A null result skips saving, publishing and the cache refresh, leaves state
                // unchanged, and still ends with message 151 and the OK log.
                MediaIndex indexData = scanner.reload();
                Logger.debug("<Index>", "reloadEntriesAsync()/reload OK");
                // Any InterruptedException here is swallowed, so an interrupt does not abort the
                // reload at this point.
                try {
                    Thread.sleep(0L);
                } catch (InterruptedException e) {
                }
                if (indexData != null) {
                    // Both preparation steps run before writeTo and before publishing, so the
                    // saved file and the shared cache receive the same prepared object.
                    indexData.allocateItems();
                    indexData.buildKeyMap();
                    // These checks throw before any file is touched, so the existing index files
                    // stay as they were; the exception is handled by the outer catch, not by the
                    // save block's catch.
                    if (!Device.isExternalStorageMounted()) {
                        throw new NoSdCardException();
                    }
                    File sdCardDirectory = Device.getSdCardDirectory();
                    if (sdCardDirectory == null || !sdCardDirectory.exists()) {
                        throw new NoSdCardException();
                    }
                    File destMediaIndexFile = null;
                    File backupIndexFile = null;
                    File newIndexFile = null;
                    DataOutputStream dataOutputStream = null;
                    try {
                        File mediaIndexDir = new File(sdCardDirectory.getPath() + "/.tplayer");
                        // If the folder cannot be created, the FileOutputStream below throws and
                        // the general catch turns that into a SerializationException.
                        if (!mediaIndexDir.exists()) {
                            mediaIndexDir.mkdirs();
                        }

                        destMediaIndexFile = new File(sdCardDirectory.getPath() + "/.tplayer/media.idx");
                        // keep the current index as a backup while the new one is written
                        if (destMediaIndexFile.exists()) {
                            backupIndexFile = new File(sdCardDirectory.getPath() + "/.tplayer/media_old.idx");
                            // At this point, backupSlotFree means the backup name is free. It does not
                            // mean the reload succeeded.
                            if (backupIndexFile.exists()) {
                                if (backupIndexFile.delete()) {
                                    Logger.debug("<IndexLoader>", backupIndexFile.getName() + "found, delete OK");
                                    backupSlotFree = true;
                                } else {
                                    Logger.warn("<IndexLoader>", backupIndexFile.getName() + " found, but fail to delete");
                                    backupSlotFree = false;
                                }
                            } else {
                                backupSlotFree = true;
                            }
                            // If the stale backup could not be deleted, media.idx is not renamed
                            // here; it is deleted at the replace step instead.
                            if (backupSlotFree) {
                                // A failed rename is only logged; media.idx then still exists and
                                // is removed before the new file is moved in.
                                if (destMediaIndexFile.renameTo(backupIndexFile)) {
                                    Logger.debug("<IndexLoader>", new StringBuilder("rename ").append(destMediaIndexFile.getName()).append(" to ").append(backupIndexFile.getName()).append(" OK").toString()); //$NON-NLS-1$
                                } else {
                                    Logger.warn("<IndexLoader>", new StringBuilder("rename ").append(destMediaIndexFile.getName()).append(" to ").append(backupIndexFile.getName()).append(" Failed").toString()); //$NON-NLS-1$
                                }
                            }
                        }

                        // The index goes to a separate media_new.idx first, so media.idx is only
                        // replaced after writeTo has returned without an exception.
                        newIndexFile = new File(sdCardDirectory.getPath() + "/.tplayer/media_new.idx");
                        dataOutputStream = new DataOutputStream(new FileOutputStream(newIndexFile));
                        indexData.writeTo(dataOutputStream);
                        Logger.debug("<IndexLoader>", "write to new file OK"); //$NON-NLS-1$
                        // Normally media.idx was already renamed to the backup; it still exists
                        // here only if that step was skipped or failed, and it must be removed
                        // because File.renameTo may not replace an existing target.
                        if (destMediaIndexFile.exists()) {
                            if (destMediaIndexFile.delete()) {
                                Logger.debug("<IndexLoader>", destMediaIndexFile.getName() + "found, delete OK");
                            } else {
                                Logger.warn("<IndexLoader>", destMediaIndexFile.getName() + " found, but fail to delete");
                                canReplace = false;
                            }
                        }
                        // A failed rename is only logged, not raised, so the run still publishes
                        // the new index in memory; the finally block then finds media.idx missing
                        // and restores the backup.
                        if (canReplace) {
                            if (newIndexFile.renameTo(destMediaIndexFile)) {
                                Logger.debug("<IndexLoader>", new StringBuilder("rename ").append(newIndexFile.getName()).append(" to ").append(destMediaIndexFile.getName()).append(" OK").toString()); //$NON-NLS-1$
                            } else {
                                Logger.warn("<IndexLoader>", new StringBuilder("rename ").append(newIndexFile.getName()).append(" to ").append(destMediaIndexFile.getName()).append(" Failed").toString()); //$NON-NLS-1$
                            }
                        }
                    } catch (NoSpaceException e) {
                        Logger.error("<IndexLoader>", e.toString()); //$NON-NLS-1$
                        throw new NoSpaceException(App.context.getString(R.string.tp_err_sdcard_no_enough_space));
                    } catch (Exception e) {
                        Logger.error("<IndexLoader>", e.toString()); //$NON-NLS-1$
                        throw new SerializationException();
                    } finally {
                        try {
                            if (dataOutputStream != null) {
                                try {
                                    // The stream is closed only here, after the rename steps, and
                                    // a close failure is logged without failing the run.
                                    dataOutputStream.close();
                                } catch (IOException e) {
                                    Logger.error("<IndexLoader>", e.toString());
                                }
                            }
                        } finally {
                            // restore the backup if the new index did not take its place, then remove leftovers
                            try {
                                // Example: if media.idx was deleted but media_new.idx could not be
                                // renamed, media.idx is missing and media_old.idx exists, so the
                                // backup is moved back; when the swap succeeded, media.idx exists
                                // and only the backup is deleted below.
                                if (!destMediaIndexFile.exists() && backupIndexFile != null && backupIndexFile.exists()) {
                                    if (backupIndexFile.renameTo(destMediaIndexFile)) {
                                        Logger.warn("<IndexLoader>", backupIndexFile.getName() + " rename to " + destMediaIndexFile.getName() + "OK");
                                    } else {
                                        Logger.error("<IndexLoader>", backupIndexFile.getName() + " rename to " + destMediaIndexFile.getName() + "Failed");
                                    }
                                }
                                if (backupIndexFile != null && backupIndexFile.exists()) {
                                    if (backupIndexFile.delete()) {
                                        Logger.debug("<IndexLoader>", new StringBuilder("delete ").append(backupIndexFile.getName()).append(" OK").toString());
                                    } else {
                                        Logger.warn("<IndexLoader>", new StringBuilder("delete ").append(backupIndexFile.getName()).append(" Failed").toString());
                                    }
                                }
                                // media_new.idx remains only when the swap did not happen or
                                // writing failed; it is removed so the next run finds no partial
                                // file.
                                if (newIndexFile != null && newIndexFile.exists()) {
                                    if (newIndexFile.delete()) {
                                        Logger.debug("<IndexLoader>", new StringBuilder("delete ").append(newIndexFile.getName()).append(" OK").toString());
                                    } else {
                                        Logger.warn("<IndexLoader>", new StringBuilder("delete ").append(newIndexFile.getName()).append(" Failed").toString());
                                    }
                                }
                            } catch (Exception e) {
                                // Errors while restoring or deleting are only logged, so they
                                // never replace an exception already thrown from the save block.
                                Logger.error("<IndexLoader>", e.toString());
                            }
                        }
                    }

                    Logger.debug("<Index>", "reloadEntriesAsync()/serialize OK");
                    // Publishing happens only after the save block finished without an exception;
                    // selectedFolders is derived from the same indexData, and state 2 and message
                    // 110 follow the status update in that order.
                    MediaIndexCache.indexData = indexData;
                    MediaIndexCache.selectedFolders = MediaIndexCache.getFolderSelectedMap(indexData);
                    IndexStatus.update(false);
                    MediaIndexCache.state = 2;
                    MediaIndexCache.sendMessage(110, 0, 0, null);
                    try {
                        Thread.sleep(0L);
                    } catch (InterruptedException e) {
                    }
                    // The refresh runs only if snapUtil is set and no refresh is already marked
                    // active, and it lowers this thread's priority for the rest of the run.
                    if (MediaIndexCache.snapUtil != null) {
                        if (CacheRefreshState.isRefreshing()) {
                            Logger.debug("<Index>", "cache is refreshing, so skip");
                        } else {
                            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                            CacheRefreshState.setRefreshing(true);
                            // The clearing flag is raised only around clearAllCache, while the
                            // refreshing flag covers both the clear or clean step and
                            // refreshCache.
                            if (this.fullReload) {
                                CacheRefreshState.setClearing(true);
                                MediaIndexCache.clearAllCache();
                                CacheRefreshState.setClearing(false);
                            } else {
                                MediaIndexCache.cleanObsoleteCache();
                            }
                            MediaIndexCache.refreshCache();
                            CacheRefreshState.setRefreshing(false);
                        }
                    }
                }
            } catch (NoSdCardException e) {
                MediaIndexCache.state = 0;
                MediaIndexCache.sendMessage(100, 0, 0, null);
                failureReported = true;
            } catch (NoSpaceException e) {
                MediaIndexCache.state = 0;
                MediaIndexCache.sendMessage(101, 0, 0, null);
                failureReported = true;
            } catch (SerializationException e) {
                MediaIndexCache.state = 0;
                MediaIndexCache.sendMessage(121, 0, 0, null);
                failureReported = true;
            }
        } finally {
            // Sent on every exit, whether the run succeeded, hit a handled failure or threw an
            // uncaught exception, so it always marks the end of a run.
            MediaIndexCache.sendMessage(151, 0, 0, null);
            if (!failureReported) {
                Logger.info("<Index>", "reloadEntriesAsync() OK"); //$NON-NLS-1$
            }
        }
    }
}
