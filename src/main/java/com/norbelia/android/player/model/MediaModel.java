/*
 * A mutable holder with no checks. The copy constructor makes an independent model that can be
 * changed without touching the one it came from.
 */
package com.norbelia.android.player.model;

/**
 * One program for the playback screen: a local path or a network url, its title and size, and the
 * position and duration last saved for it. A negative position means none.
 */
public class MediaModel {
	private int id;

	private String path;

	private String title;

	private long size;

	private long createDate;

	/**
	 * -1 until a position is saved; duration follows the same rule.
	 */
	private long position = -1;

	private long duration = -1;

	public MediaModel() {
	}

	/**
	 * Copies every field, the strings by reference, which is enough because strings cannot change.
	 */
	public MediaModel(MediaModel other) {
		id = other.id;
		path = other.path;
		title = other.title;
		size = other.size;
		createDate = other.createDate;
		position = other.position;
		duration = other.duration;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	@Override
	public String toString() {
		// Example: id 3, title "Clip", path "/sdcard/clip.mp4", 1024 bytes and nothing saved give
		// "MediaModel [3, Clip, /sdcard/clip.mp4, 1024 bytes, -1/-1]".
		return "MediaModel [" + id + ", " + title + ", " + path + ", " + size + " bytes, " + position + "/"
				+ duration + "]";
	}
}
