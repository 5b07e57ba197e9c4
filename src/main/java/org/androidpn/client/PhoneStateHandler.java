/*
 * Phone state listener that asks the NotificationService to connect whenever the data connection
 * becomes DATA_CONNECTED; other states, including disconnection, are ignored.
 */
package org.androidpn.client;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.android.dyd.msg.NotificationService;

/**
 * 数据连接连通时连接推送服务器
 */
public class PhoneStateHandler extends PhoneStateListener {

	private final NotificationService notificationService;

	public PhoneStateHandler(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	@Override
	public void onDataConnectionStateChanged(int state) {
		if (state == TelephonyManager.DATA_CONNECTED) {
			notificationService.connect();
		}
	}
}
