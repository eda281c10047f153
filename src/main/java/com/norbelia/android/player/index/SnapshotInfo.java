package com.norbelia.android.player.index;

import android.graphics.Bitmap;
import android.text.Spanned;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.App;
import com.norbelia.android.player.device.FileInfoUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Media information about a file that can be stored to and loaded from a stream.
 * 利用快照保存的文件媒体信息
 */
public final class SnapshotInfo {

    /** Serialization format version. */
    public static final int VERSION = 1;
    /** Full path to the file. */
    public String path;
    /** Format of the video stream. */
    public String codec;
    /** Format of the audio stream. */
    public String audio;
    /** Horizontal resolution of the video stream. */
    public int width;
    /** Vertical resolution of the video stream. */
    public int height;
    /** Bitrate of the file. */
    public int bitrate;
    /** Playback duration. */
    public long duration;
    /** Size of the file in bytes. */
    public long fileSize;
    /** Short label describing the file. */
    public Spanned label;
    /** Thumbnail image of the media file. */
    public Bitmap thumbnail;
    /** Decoder that made the thumbnail: 1 the Android framework, otherwise the native decoder. Not stored. */
    public int thumbnailSource;
    public int sampleRate;
    /** Number of audio channels. */
    public int channels;
    /** Bit flags set on this media file. */
    public int flags;
    /**
     * Stored in the stream in the order created, modified, then lastPlayed.
     */
    public long lastPlayed;
    public long created;
    public long modified;

    /**
     * Creates a snapshot with information from a media file.
     *
     * @param path Path to the media file.
     * @param codec Format of the video stream.
     * @param audio Format of the audio stream.
     */
    public SnapshotInfo(String path, String codec, String audio) {
        this.path = path;
        this.codec = codec;
        this.audio = audio;
        width = 0;
        height = 0;
        bitrate = 0;
        duration = 0;
        fileSize = 0;
        label = null;
        thumbnail = null;
        channels = 0;
        sampleRate = 0;
        flags = 0;
        lastPlayed = 0;
        created = 0;
        modified = 0;
    }

    /**
     * Loads the fields of this instance from an input stream.
     *
     * @param in Input stream to read from.
     * @throws VersionMismatchException Stream contains a different format version.
     * @throws IOException An I/O error occurred while reading.
     */
    final void readFrom(DataInputStream in) throws VersionMismatchException, IOException {
        // The version is checked before any field is assigned, so a mismatch throws and leaves
        // this instance's earlier values in place.
        if (in.readInt() != VERSION) {
            throw new VersionMismatchException(this);
        }
        // Fields must be read in exactly the order writeTo writes them. Strings written as null
        // come back as "", not null.
        path = in.readUTF();
        codec = in.readUTF();
        audio = in.readUTF();
        width = in.readInt();
        height = in.readInt();
        bitrate = in.readInt();
        duration = in.readLong();
        fileSize = in.readLong();
        sampleRate = in.readInt();
        channels = in.readInt();
        flags = in.readInt();
        created = in.readLong();
        modified = in.readLong();
        lastPlayed = in.readLong();
        // Skip reserved padding
        for (int i = 0; i < 16; i += 1) {
            in.readLong();
        }
    }

    /**
     * Saves the fields of this instance to an output stream.<br />
     *
     * @param out Output stream to write to.
     * @throws IOException An I/O error occurred while writing.
     */
    final void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(VERSION);
        // writeUTF rejects null, so null strings are stored as "" to keep the record layout fixed.
        if (path != null) {
            out.writeUTF(path);
        } else {
            out.writeUTF("");
        }
        if (codec != null) {
            out.writeUTF(codec);
        } else {
            out.writeUTF("");
        }
        if (audio != null) {
            out.writeUTF(audio);
        } else {
            out.writeUTF("");
        }
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(bitrate);
        out.writeLong(duration);
        out.writeLong(fileSize);
        out.writeInt(sampleRate);
        out.writeInt(channels);
        out.writeInt(flags);
        // created, modified and lastPlayed are written in a different order from their
        // declarations. readFrom relies on this exact order.
        out.writeLong(created);
        out.writeLong(modified);
        out.writeLong(lastPlayed);
        // Reserved padding
        for (int i = 0; i < 16; i += 1) {
            out.writeLong(0);
        }
    }

    /**
     * Checks whether this media file was labeled with a particular flag.
     *
     * @param bitmask The flag to check.
     * @return {@code true} if the file was labeled with this flag, {@code false} if not.
     */
    public final boolean hasFlag(int bitmask) {
        // For a mask with several bits, this returns true if any one of them is set.
        return (flags & bitmask) > 0;
    }

    /**
     * Adds a flag to this media file.
     *
     * @param bitmask The flag to add.
     */
    public final void addFlag(int bitmask) {
        flags |= bitmask;
    }

    /**
     * Provides a short info description of this media file.
     *
     * @return Short description of the file.
     */
    @Override
    public final String toString() {
        // Every added line starts with "\n", so a non-empty result begins with a newline. The
        // result stays empty if path is null and audio is null or equal to codec.
        String result = "";
        if (path != null) {
            // Append file name
            File file = new File(path);
            String filename = file.getName();
            String parent = file.getParent();
            if (filename != null) {
                result += "\n" + App.context.getString(R.string.tp_snapshot_filename, filename.trim());
            }
            if (parent != null) {
                result += "\n" + App.context.getString(R.string.tp_snapshot_filepath, (FileInfoUtil.getRelativePath(parent.trim()) + "/"));
            }
            if (fileSize > 0) {
                result += "\n" + App.context.getString(R.string.tp_snapshot_filesize, FileInfoUtil.formatSize(fileSize).trim());
            }
            // The age comes from the file on disk, measured in milliseconds before now, not from
            // the stored modified field.
            result += "\n" + App.context.getString(R.string.tp_snapshot_filetime,
                    FileInfoUtil.formatRelativeTime(System.currentTimeMillis()
                            - new File(path).lastModified()).trim());
            if (codec != null) {
                result += "\n" + App.context.getString(R.string.tp_snapshot_codec, codec.trim());
            }
            // The resolution line is left out when formatResolution returns null.
            if (FileInfoUtil.formatResolution(width, height) != null) {
                result += "\n" + App.context.getString(R.string.tp_snapshot_picturesize, FileInfoUtil.formatResolution(width, height).trim());
            }
            if (bitrate > 0) {
                result += "\n" + App.context.getString(R.string.tp_snapshot_bitrate, FileInfoUtil.formatBitrate(bitrate).trim());
            }
        }
        // Audio is shown even without a path, but is skipped when it equals codec so the same
        // format is not listed twice.
        if (audio != null && !audio.equals(codec)) {
            result += "\n" + App.context.getString(R.string.tp_snapshot_audio, audio.trim());
        }
        return result;
    }

}
