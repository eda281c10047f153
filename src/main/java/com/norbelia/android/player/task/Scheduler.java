/*
 * Holds Runnables in a process-wide singleton until execute drains the queue and runs each job
 * once, in the order it was scheduled.
 */
package com.norbelia.android.player.task;

import java.util.ArrayList;

import com.norbelia.android.player.device.Logger;

/**
 * Jobs put off until the library screen has settled: they are queued with schedule and run once,
 * in order, when the screen calls execute (30 s after start, with a network).
 */
public final class Scheduler {
    private static Scheduler instance;

    private final ArrayList<Runnable> jobs = new ArrayList<Runnable>();

    private Scheduler() {
    }

    public static synchronized Scheduler getInstance() {
        if (instance == null) {
            instance = new Scheduler();
        }
        return instance;
    }

    public synchronized void schedule(Runnable job) {
        jobs.add(job);
    }

    /**
     * Runs the queued jobs on the caller's thread and empties the queue.
     */
    public void execute() {
        ArrayList<Runnable> pending;
        synchronized (this) {
            // The queue is copied and cleared under the lock and the jobs run outside it, so a job
            // may call schedule without blocking; a job scheduled that way waits for the next
            // execute.
            pending = new ArrayList<Runnable>(jobs);
            jobs.clear();
        }
        Logger.debug("<Scheduler>", "execute() / " + pending.size() + " jobs");
        // An exception from one job leaves execute, and the later jobs of this batch do not run,
        // because they are no longer queued.
        for (Runnable job : pending) {
            job.run();
        }
    }
}
