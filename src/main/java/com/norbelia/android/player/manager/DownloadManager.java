/*
 * Keeps one task list per name for the whole process. A list is created empty on its first
 * request, and the same instance is returned afterwards.
 */
package com.norbelia.android.player.manager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Named lists of DownloadTasks; DownloadService keeps its tasks in "download list". Callers
 * that walk a list while another thread changes it synchronize on the list.
 */
public final class DownloadManager {
    private static HashMap<String, ArrayList> lists = new HashMap<String, ArrayList>();

    /**
     * The lock covers only the map lookup and insert; changes made to the returned list are not
     * guarded here.
     */
    public static synchronized ArrayList getTasks(String listName) {
        ArrayList list = lists.get(listName);
        if (list == null) {
            list = new ArrayList();
            lists.put(listName, list);
        }
        return list;
    }
}
