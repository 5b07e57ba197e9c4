package com.weldelio.web.net;

import android.content.Context;
import android.content.SharedPreferences;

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

	private static SharedPreferences getCache() {
		return DHotelApplication.getContext().getSharedPreferences(CACHE_NAME,
				Context.MODE_PRIVATE);
	}
}
