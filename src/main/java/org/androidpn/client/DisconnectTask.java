/*
 * Runnable that calls disconnect on the XmppManager of the NotificationService it was built with.
 */
package org.androidpn.client;

import org.android.dyd.msg.NotificationService;

/**
 * 断开推送服务器
 */
public class DisconnectTask implements Runnable {

	private final NotificationService notificationService;

	public DisconnectTask(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	@Override
	public void run() {
		notificationService.getXmppManager().disconnect();
	}
}
