package com.norbelia.android.player.device;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * gzip解压缩工具.
 * 
 */
public final class GzipUtil {
	/**
	 * 解压
	 * 
	 * @param gzis
	 *            gzip输入流
	 */
	public static byte[] gunzip(InputStream gzis) throws IOException {
		// The class-level lock serializes every call. The caller's stream is closed on return. A
		// stream cut off before its end fails instead of giving what was read so far.
		synchronized (GzipUtil.class) {
			GZIPInputStream gzin;
			try {
				gzin = new GZIPInputStream(gzis);
			} catch (IOException e) {
				gzis.close();
				throw e;
			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] tmp = new byte[1024 * 5];
			try {
				for (int len = 0; (len = gzin.read(tmp)) != -1;) {
					buffer.write(tmp, 0, len);
				}
			} catch (EOFException e) {
				gzin.close();
				throw e;
			} finally {
				gzis.close();
				gzin.close();
				buffer.close();
			}
			return buffer.toByteArray();
		}
	}
}
