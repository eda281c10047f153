/*
 * Refreshes the local play history the first time the singleton is requested. Later calls to
 * getInstance or init do nothing more, and the lock keeps two threads from refreshing at once.
 */
package com.norbelia.android.player.manager;

import com.norbelia.android.player.index.HistoryBase;

/**
 * Keeps the local play history loaded before it is changed.
 */
public final class HistoryManager {
    private static HistoryManager instance;

    private HistoryManager() {
        HistoryBase.getLocalHistory().refresh();
    }

    public static synchronized HistoryManager getInstance() {
        if (instance == null) {
            instance = new HistoryManager();
        }
        return instance;
    }

    /** Loads the local history once. */
    public static void init() {
        getInstance();
    }
}
