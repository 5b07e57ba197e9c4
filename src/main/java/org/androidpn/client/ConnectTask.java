/*
 * Runnable that calls connect on the XmppManager of the NotificationService it was built with.
 */
package org.androidpn.client;

import org.android.dyd.msg.NotificationService;

/**
 * 连接推送服务器
 */
public class ConnectTask implements Runnable {

	private final NotificationService notificationService;

	public ConnectTask(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	@Override
	public void run() {
		notificationService.getXmppManager().connect();
	}
}
