/*
 * Stand-in for the loader of the native media engine (its libraries jniav, ffmpeg, ttplayer and
 * tplayer), which the project's logs call MyLibs. The engine's native
 * libraries are not part of this build and cannot run here: load() really asks the JVM for each
 * one, and each failure is reported through the error flags, so the player's own degrade paths
 * (Android engine only) take over.
 */
package com.norbelia.media;

public final class NativeLibs {

	private static final String[] NAMES = { "jniav", "ffmpeg", "ttplayer", "tplayer" };

	private static boolean loaded = false;
	private static final boolean[] errors = new boolean[NAMES.length];

	public static synchronized void load() {
		reload(true);
	}

	public static synchronized boolean isLoaded() {
		return loaded;
	}

	/**
	 * A library that failed may load on a later try.
	 */
	public static synchronized boolean needsReload() {
		return loaded && isDegraded();
	}

	/**
	 * @param all also the libraries that loaded already (loading one twice does nothing)
	 */
	public static synchronized void reload(boolean all) {
		for (int i = 0; i < NAMES.length; i++) {
			if (all || errors[i]) {
				try {
					System.loadLibrary(NAMES[i]);
					errors[i] = false;
				} catch (Throwable e) {
					errors[i] = true;
				}
			}
		}
		loaded = true;
	}

	/**
	 * True when the jni engine cannot be used: not loaded, or its library or ffmpeg failed.
	 */
	public static synchronized boolean isJniUnavailable() {
		return !loaded || errors[0] || errors[1];
	}

	/**
	 * True when any library failed to load.
	 */
	public static synchronized boolean isDegraded() {
		return hasJniavError() || hasFfmpegError() || hasTtplayerError() || hasTplayerError();
	}

	public static synchronized boolean hasJniavError() {
		return errors[0];
	}

	public static synchronized boolean hasFfmpegError() {
		return errors[1];
	}

	public static synchronized boolean hasTtplayerError() {
		return errors[2];
	}

	public static synchronized boolean hasTplayerError() {
		return errors[3];
	}

	public static String getVersion() {
		return isJniUnavailable() ? "native engine not loaded" : "native engine";
	}

	public static String getBuildInfo() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < NAMES.length; i++) {
			sb.append(i > 0 ? ", " : "").append(NAMES[i]).append(errors[i] ? " failed" : (loaded ? " loaded" : " not tried"));
		}
		return sb.toString();
	}
}
