/*
 * Runs queued Tasks on at most maxThreadCount TaskThreads, all of them sharing this object's
 * monitor. addTask queues a task, may start a thread and wakes the waiters; each thread calls
 * obtainTask for work. idleCount is kept only through increaseIdleCount and decreaseIdleCount,
 * which the threads call, and it decides whether another thread is needed. A thread that gets null
 * from obtainTask has to call removeThread, so that the thread list stays accurate and a task that
 * arrived late can still start a replacement.
 */
package com.norbelia.android.player.service.task;

import com.norbelia.android.player.device.Logger;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The pool of TaskThreads. Tasks wait in a queue; a thread is started while there are more
 * waiting tasks than idle threads and fewer than maxThreadCount threads. A thread that finds no
 * task for keepAliveTime ms ends.
 */
public final class TaskManager {
    private static TaskManager instance = null;
    private LinkedList<Task> tasks = new LinkedList<Task>();
    private ArrayList<TaskThread> threads = new ArrayList<TaskThread>();
    private int idleCount = 0;
    private int maxThreadCount = 3;
    private long keepAliveTime = 30000;

    private TaskManager() {
    }

    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    public final synchronized void addTask(Task task) {
        task.setState(1);
        tasks.add(task);
        startThreadIfNeeded();
        notifyAll();
    }

    private void startThreadIfNeeded() {
        // For example, with 2 queued tasks, 1 idle thread and 2 of 3 threads running, a third
        // thread starts; with 1 queued task and 1 idle thread, none starts.
        if (tasks.size() > idleCount && threads.size() < maxThreadCount) {
            TaskThread thread = new TaskThread(this);
            threads.add(thread);
            thread.start();
        }
    }

    /**
     * Waits up to keepAliveTime ms for a task; null tells the thread to end.
     */
    final synchronized Task obtainTask(TaskThread thread) throws InterruptedException {
        long end = System.currentTimeMillis() + keepAliveTime;
        long left;
        // The deadline is fixed before the loop, so repeated wakeups never stretch the total wait
        // past keepAliveTime; notifyAll in addTask ends the wait early.
        while (tasks.isEmpty() && (left = end - System.currentTimeMillis()) > 0) {
            wait(left);
        }
        // poll gives null when the deadline passed with the queue still empty, and that null tells
        // the thread to end.
        Task task = tasks.poll();
        if (task != null) {
            task.setState(2);
        }
        return task;
    }

    final synchronized void removeThread(TaskThread thread) {
        threads.remove(thread);
        Logger.verbose("<TaskManager>", "removeThread(), threads: " + threads.size());
        // A task queued while this thread was ending still gets a thread.
        startThreadIfNeeded();
    }

    final synchronized void increaseIdleCount() {
        idleCount++;
    }

    final synchronized void decreaseIdleCount() {
        idleCount--;
    }

    final synchronized int getRunningThreadCount() {
        return threads.size();
    }

    final synchronized int getMaxThreadCount() {
        return maxThreadCount;
    }
}
