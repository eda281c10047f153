/*
 * A worker thread that keeps pulling tasks from its TaskManager and running their network work
 * until no task is returned, too many threads are running, or the wait is interrupted; then it
 * leaves the idle count and removes itself from the manager. While busy it is out of the idle
 * count.
 */
package com.norbelia.android.player.service.task;

import com.norbelia.android.player.device.Logger;

public final class TaskThread extends Thread {
	private TaskManager taskManager = null;
	private boolean terminated = false;
		
	protected TaskThread(TaskManager manager) {
		taskManager = manager;
	}
	
	private synchronized boolean isTerminated() {
		return terminated;
	}
	
	@Override
	public final void run() {
		taskManager.increaseIdleCount();
		
		Task task;
		try {
			while (true) {
				// For example, with a maximum of 3 and 4 threads running, this thread quits before
				// taking another task.
				if (taskManager.getRunningThreadCount() > taskManager.getMaxThreadCount()) {
					Logger.verbose("<TaskThread>", "Currently running thread already has more than the maximum number of threads");
					break;
				}
				task = taskManager.obtainTask(this);
				if (task == null) {
					Logger.verbose("<TaskThread>", "Access to the task is empty");
					break;
				}
				
				if (task != null) {
					taskManager.decreaseIdleCount();
					try {
						NetworkTask networkTask = task.getNetworkTask();
						if (networkTask != null) {
							networkTask.execute();
							task.setState(3);
						}
						taskManager.increaseIdleCount();
					} catch (InterruptedException e) {
						Logger.verbose("<TaskThread>",
								"While task running , user terminate the task     "
										+ e.toString());
						// An interrupt during a task only ends the thread when terminated is set;
						// otherwise it counts as idle again and waits for the next task.
						if (!isTerminated()) {
							taskManager.increaseIdleCount();
							continue;
						} 
						break;
					}
				}
			}
		} catch (InterruptedException e) {
			Logger.verbose("<TaskThread>",
					"Exception occur while obtainTask ：" + e.toString());
		}
		taskManager.decreaseIdleCount();
		taskManager.removeThread(this);
		
		Logger.verbose("<TaskThread>", "Thread is terminate!");
	}
}
