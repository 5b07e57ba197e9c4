/*
 * Broadcast receiver that checks the active network on every broadcast it gets. It connects the
 * NotificationService when a network is connected and disconnects it otherwise.
 */
package org.androidpn.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.android.dyd.msg.NotificationService;

/**
 * 网络恢复时连接推送服务器，断开时断开连接
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	private NotificationService notificationService;

	public ConnectivityReceiver(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, and that case is
		// handled as a disconnect.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			notificationService.connect();
		} else {
			notificationService.disconnect();
		}
	}
}
