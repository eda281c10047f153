/*
 * Wraps each ConnectionTask in a Task and passes it to the shared TaskManager. The lazily created
 * singleton holds no state of its own, so every call goes straight to the pool.
 */
package com.norbelia.android.player.service.connection;

import com.norbelia.android.player.service.task.Task;
import com.norbelia.android.player.service.task.TaskManager;

/**
 * Hands ConnectionTasks to the task pool, where a TaskThread runs each one.
 */
public final class ConnectionManager {
    private static ConnectionManager instance = null;

    private ConnectionManager() {
    }

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public final void addTask(ConnectionTask connectionTask) {
        TaskManager.getInstance().addTask(new Task(connectionTask));
    }
}
