/*
 * Extends loopj's JSON handler so that each successful JSON object response is stored in
 * SharedPreferences under its request URL. A failed request first hands the stored copy, if any,
 * to onCacheSuccess. setExtraData must be called before the response arrives, or nothing is stored
 * or replayed. Callbacks run on the creating thread's Looper when it has one, otherwise directly
 * on the delivering thread.
 */
package com.weldelio.web.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.weldelio.web.DHotelApplication;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 返回处理：保存每个接口最后一次成功返回的 JSON，请求失败时交给 onCacheSuccess
 */
public class DHotelResponseHandler extends JsonHttpResponseHandler {

	private static final String CACHE_NAME = "DHotelCache";

	private String urlString;

	/** 在没有 Looper 的线程（如 Timer）上创建时，无法把回调投递回来 */
	private final boolean hasLooper = Looper.myLooper() != null;

	public void setExtraData(String urlString, DHotelRequestParams params) {
		this.urlString = urlString;
	}

	/** 请求失败时，收到该接口上次成功返回的内容 */
	public void onCacheSuccess(JSONObject response) {
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		if (urlString != null && response != null) {
			getCache().edit().putString(urlString, response.toString()).commit();
		}
		super.onSuccess(statusCode, headers, response);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
			Throwable error) {
		// A stored body that no longer parses is only printed; super.onFailure still runs
		// afterwards either way.
		String cached = urlString == null ? null : getCache().getString(urlString, null);
		if (cached != null) {
			try {
				onCacheSuccess(new JSONObject(cached));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onFailure(statusCode, headers, responseBody, error);
	}

	/** 没有 Looper 时，回调直接在送达的线程上执行 */
	@Override
	protected void postRunnable(Runnable runnable) {
		if (hasLooper) {
			super.postRunnable(runnable);
		} else {
			runnable.run();
		}
	}

	private static SharedPreferences getCache() {
		return DHotelApplication.getContext().getSharedPreferences(CACHE_NAME,
				Context.MODE_PRIVATE);
	}
}
