/*
 * Wraps a NetworkTask with a state that the pool sets: addTask marks it 1 and obtainTask marks it
 * 2 when it hands the task to a thread.
 */
package com.norbelia.android.player.service.task;

/**
 * One entry of the TaskManager queue. State: 1 waiting, 2 running, 3 finished.
 */
public final class Task {
    private NetworkTask networkTask;
    private int state = 1;

    public Task(NetworkTask networkTask) {
        this.networkTask = networkTask;
    }

    public final NetworkTask getNetworkTask() {
        return networkTask;
    }

    public final synchronized void setState(int state) {
        this.state = state;
    }
}
