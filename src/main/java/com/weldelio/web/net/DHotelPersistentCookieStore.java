/*
 * Subclasses loopj's PersistentCookieStore, adding only a constructor that passes the context
 * through.
 */
package com.weldelio.web.net;

import android.content.Context;

import com.loopj.android.http.PersistentCookieStore;

/**
 * 保存在本地的 cookie
 */
public class DHotelPersistentCookieStore extends PersistentCookieStore {

	public DHotelPersistentCookieStore(Context context) {
		super(context);
	}
}
