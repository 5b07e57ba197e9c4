/*
 * Submits runnables to the NotificationService's executor and returns the Future. If that executor
 * is already shut down, it returns null and the task never runs.
 */
package org.androidpn.client;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.android.dyd.msg.NotificationService;

/**
 * 把任务交给推送服务的单线程 executor
 */
public class TaskSubmitter {

	private final NotificationService notificationService;

	public TaskSubmitter(Context context, NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public Future<?> submit(Runnable task) {
		ExecutorService executor = notificationService.getExecutorService();
		if (executor.isShutdown()) {
			return null;
		}
		return executor.submit(task);
	}
}
