/*
 * Runnable that, when run, hands its NotificationService to the static
 * NotificationService.startListening.
 */
package org.androidpn.client;

import org.android.dyd.msg.NotificationService;

/**
 * 启动监听并连接推送服务器
 */
public class InitTask implements Runnable {

	private final NotificationService notificationService;

	public InitTask(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	@Override
	public void run() {
		NotificationService.startListening(notificationService);
	}
}
