/*
 * Holds an image URL and downloads it synchronously into a Bitmap, with 5 s connect and 10 s read
 * timeouts. It gives null for a null or empty URL, a non-200 status, an undecodable body or any
 * exception.
 */
package com.weldelio.web.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络图片
 */
public class WebImage {

	private String url;

	public WebImage(String url) {
		this.url = url;
	}

	/** 下载图片，取不到时返回 null；不可在 UI 线程调用 */
	public Bitmap getBitmap() {
		if (url == null || url.equals("")) {
			return null;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
