package org.androidpn.client;

/**
 * 推送客户端的共享对象
 */
public class Constants {

	/** 当前推送服务的 XmppManager */
	public static XmppManager xmppManager;
}
