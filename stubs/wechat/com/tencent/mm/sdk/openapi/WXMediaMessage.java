/*
 * Stand-in for the WeChat SDK (its old com.tencent.mm.sdk.openapi layout is not served by any
 * registry). Only the members the app calls; the request is handed to the WeChat app with an intent.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public String title;
	public String description;
	public byte[] thumbData;
	WXWebpageObject mediaObject;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
