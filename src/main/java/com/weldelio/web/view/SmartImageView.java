/*
 * ImageView that loads a picture from a URL on a shared pool of four background threads and sets
 * the result on the main thread. It falls back to a resource when the download gives no bitmap,
 * and an optional loading resource is shown at once.
 */
package com.weldelio.web.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在后台线程加载网络图片的 ImageView，取不到图片时显示 fallback
 */
public class SmartImageView extends ImageView {

	/**
	 * Shared by every instance, so at most four downloads run at once across all views.
	 */
	private static final ExecutorService threadPool = Executors.newFixedThreadPool(4);
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageUrl(String url, Integer fallbackResource, Integer loadingResource) {
		if (loadingResource != null) {
			setImageResource(loadingResource);
		}
		setImage(new WebImage(url), fallbackResource);
	}

	public void setImage(final WebImage image, final Integer fallbackResource) {
		threadPool.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = image.getBitmap();
				// Views may only change on the UI thread; with no bitmap and no fallback the
				// current image stays.
				mainHandler.post(new Runnable() {
					public void run() {
						if (bitmap != null) {
							setImageBitmap(bitmap);
						} else if (fallbackResource != null) {
							setImageResource(fallbackResource);
						}
					}
				});
			}
		});
	}
}
