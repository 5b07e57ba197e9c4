/*
 * Stand-in for the WeChat SDK (its old com.tencent.mm.sdk.openapi layout is not served by any
 * registry). Only the members the app calls; the request is handed to the WeChat app with an intent.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {

	private static final int MAX_URL_LENGTH = 10240;

	public String webpageUrl;

	/** 网页地址不能为空，也不能过长 */
	public boolean checkArgs() {
		return webpageUrl != null && webpageUrl.length() > 0
				&& webpageUrl.length() <= MAX_URL_LENGTH;
	}
}
