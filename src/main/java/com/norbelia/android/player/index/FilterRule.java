/*
 * Searches the loaded MediaIndexCache on a worker thread, keeping entries that match every rule,
 * and posts progress to one shared Handler. A generation counter ties each search to its start:
 * stop bumps it, and both the loop and post compare their id with it, so a superseded search ends
 * early and sends nothing more. A keyword matches when it is a substring of the entry's normalized
 * title or key.
 */
package com.norbelia.android.player.index;

import android.os.Handler;
import android.os.Message;

import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.device.PathUtils;

/**
 * One search word, matched against the normalized file name and folder of each index entry, and
 * the matcher that runs the rules over the loaded index in the background. It reports 601 start,
 * 602 per match (obj SearchResult), 603 finished, 604 no data.
 */
public final class FilterRule {
	private static Handler handler;
	private static Thread searchThread;
	/**
	 * volatile so the worker thread sees a bump made by stop on another thread.
	 */
	private static volatile int generation = 0;

	/** Normalized word; an empty word matches everything. */
	final String keyword;

	public FilterRule(String keyword) {
		// Null becomes empty and whitespace is trimmed before normalizing, so a keyword of only
		// spaces is empty and matches every entry.
		this.keyword = PathUtils.normalize(keyword == null ? "" : keyword.trim());
	}

	final boolean matches(int index) {
		if (keyword.length() == 0) {
			return true;
		}
		String title = MediaIndexCache.getTitle(index);
		String key = MediaIndexCache.getKey(index);
		return title != null && title.contains(keyword) || key != null && key.contains(keyword);
	}

	public static void setHandler(Handler _handler) {
		handler = _handler;
	}

	/** Stops a running search and searches with the rules given; an entry must match every rule. */
	public static synchronized void startSearch(final FilterRule[] rules) {
		stop();
		// Read after stop has bumped the counter, so this search holds the current generation
		// while every older one no longer does.
		final int id = generation;
		searchThread = new Thread("FilterRule") {
			@Override
			public void run() {
				search(id, rules);
			}
		};
		searchThread.start();
	}

	/** Stops the running search; its results are no longer posted. */
	public static synchronized void stop() {
		generation++;
		searchThread = null;
	}

	private static void search(int id, FilterRule[] rules) {
		post(id, 601, null);
		int count = MediaIndexCache.getIndexCount();
		if (count == 0 || rules == null) {
			post(id, 604, null);
		} else {
			// The id check ends the loop as soon as a newer search or stop moves the generation.
			for (int i = 0; i < count && id == generation; i++) {
				// deleted entries keep their slot with a null name
				if (MediaIndexCache.getFileName(i) == null) {
					continue;
				}
				boolean matched = true;
				for (int r = 0; r < rules.length && matched; r++) {
					// A null rule counts as matched, and the loop quits at the first rule that
					// fails.
					matched = rules[r] == null || rules[r].matches(i);
				}
				if (matched) {
					post(id, 602, new SearchResult(i, rules));
				}
			}
		}
		Logger.debug("<FilterRule>", "search " + id + " finished");
		post(id, 603, null);
	}

	private static void post(int id, int what, Object obj) {
		Handler h = handler;
		// Checking the id here as well drops every message a superseded search would still send,
		// including its 603.
		if (h != null && id == generation) {
			h.sendMessage(Message.obtain(h, what, obj));
		}
	}
}
