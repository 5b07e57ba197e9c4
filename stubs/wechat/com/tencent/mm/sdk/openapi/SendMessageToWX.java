/*
 * Stand-in for the WeChat SDK (its old com.tencent.mm.sdk.openapi layout is not served by any
 * registry). Only the members the app calls; the request is handed to the WeChat app with an intent.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req {
		/** 发送给好友 */
		public static final int WXSceneSession = 0;
		/** 发送到朋友圈 */
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
