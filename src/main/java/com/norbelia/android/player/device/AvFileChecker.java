/*
 * Reads the first 12 bytes of the file and matches them against the signature expected for its
 * extension; a read error, a short file or an unlisted extension all give false.
 */
package com.norbelia.android.player.device;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells whether a local file is in a container that the Android MediaPlayer plays: its extension
 * names such a container and the file's first bytes carry that container's signature.
 */
public final class AvFileChecker {

	private static final int HEADER_LENGTH = 12;

	public static boolean isAndroidAVFile(String url) {
		String path = UriUtils.getFilePath(url);
		if (path == null) {
			return false;
		}
		// Lower-casing lets MP4 and mp4 take the same branch.
		String ext = FileInfoUtil.getExtension(path).toLowerCase();
		byte[] head = new byte[HEADER_LENGTH];
		int n = 0;
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			// read may return fewer bytes than asked, so the loop keeps reading until 12 bytes are
			// in or the stream ends.
			for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0;) {
				n += r;
			}
		} catch (IOException e) {
			Logger.debug("<AvFileChecker>", e.toString());
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// Rejecting short files also keeps startsWith inside the array: the deepest check, WAVE at
		// offset 8, reads up to index 11.
		if (n < HEADER_LENGTH) {
			return false;
		}
		if ("mp4".equals(ext) || "m4v".equals(ext) || "m4a".equals(ext) || "3gp".equals(ext) || "3g2".equals(ext)
				|| "3gpp".equals(ext)) {
			// The MP4 family carries the ftyp box type at bytes 4 to 7, after the four-byte box
			// size.
			return startsWith(head, 4, "ftyp");
		}
		if ("mp3".equals(ext)) {
			// An mp3 either opens with an ID3 tag or starts directly on a frame header.
			return startsWith(head, 0, "ID3") || isFrameSync(head);
		}
		if ("aac".equals(ext)) {
			return isFrameSync(head);
		}
		if ("amr".equals(ext)) {
			return startsWith(head, 0, "#!AMR");
		}
		if ("ogg".equals(ext) || "oga".equals(ext)) {
			return startsWith(head, 0, "OggS");
		}
		if ("wav".equals(ext)) {
			// The four size bytes between RIFF and WAVE are not checked.
			return startsWith(head, 0, "RIFF") && startsWith(head, 8, "WAVE");
		}
		if ("flac".equals(ext)) {
			return startsWith(head, 0, "fLaC");
		}
		if ("mid".equals(ext) || "midi".equals(ext)) {
			return startsWith(head, 0, "MThd");
		}
		return false;
	}

	private static boolean startsWith(byte[] head, int offset, String tag) {
		for (int i = 0; i < tag.length(); i++) {
			// Each byte is compared with a char; the tags are plain ASCII, so the values line up.
			if (head[offset + i] != tag.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	// MPEG audio and ADTS frames start with eleven set bits.
	private static boolean isFrameSync(byte[] head) {
		// 0xFF in the first byte plus the top three bits of the second give the eleven sync bits:
		// FF FB passes, while FF 1B fails because 0x1B & 0xE0 is 0.
		return (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0;
	}
}
