/*
 * Keeps a reference to the NotificationService given to its constructor and has no methods.
 */
package org.androidpn.client;

import android.content.Context;

import org.android.dyd.msg.NotificationService;

/**
 * 推送服务的任务记录
 */
public class TaskTracker {

	private final NotificationService notificationService;

	public TaskTracker(Context context, NotificationService notificationService) {
		this.notificationService = notificationService;
	}
}
