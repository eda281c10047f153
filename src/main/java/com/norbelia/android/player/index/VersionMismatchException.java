package com.norbelia.android.player.index;

/**
 * Thrown to indicate that a stream holds a {@link SnapshotInfo}
 * written with a different format version.
 */
public final class VersionMismatchException extends Exception {

    /** Snapshot that was being loaded. */
    final SnapshotInfo info;

    /**
     * Initializes the exception with a version snapshot.
     *
     * @param snapshot Snapshot which was loaded with a different version.
     */
    public VersionMismatchException(SnapshotInfo snapshot) {
        super("Different version detected.");
        // This keeps the snapshot being loaded. readFrom passes itself with its fields still
        // unchanged.
        info = snapshot;
    }

}
