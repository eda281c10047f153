/*
 * One node of the name/value tree that the analyzers build: a value is either a list of child Data
 * or a single leaf value. readKeyValueFile turns a text file of "key: value" lines into such a
 * list, with one child per line.
 */
package com.norbelia.android.player.service.analyzer;

import com.norbelia.android.player.device.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One named item of the compatibility information: its value is either a list of child items
 * (ArrayList of Data) or a plain value.
 */
public final class Data {
	private final String name;
	private final Object value;

	public Data(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Reads a "key : value" text file such as /proc/cpuinfo into one item per line; lines without
	 * a colon are skipped. A file that cannot be read gives an item holding the error.
	 */
	public static Data readKeyValueFile(String name, String path) {
		ArrayList items = new ArrayList();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(path));
			for (String line; (line = reader.readLine()) != null;) {
				int colon = line.indexOf(':');
				// The split is at the first colon, so "MemTotal:  1024 kB" gives "MemTotal" and
				// "1024 kB", and a value may itself contain colons. A line that starts with a
				// colon is skipped as well.
				if (colon > 0) {
					items.add(new Data(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
				}
			}
		} catch (IOException e) {
			Logger.warn("<Analyzer>", path + ": " + e.toString());
			// The error text becomes a leaf value, so the caller always receives a node; lines
			// read before a failure are dropped.
			return new Data(name, e.toString());
		} finally {
			if (reader != null) {
				try {
					// A failed close is ignored, because the lines are already collected.
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return new Data(name, items);
	}
}
