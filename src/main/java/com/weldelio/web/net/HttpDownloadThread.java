/*
 * Downloads url into dir/appName.apk on its own thread. It shows whole-percent progress in an
 * ongoing notification and reports progress, completion or cancellation to the optional handler
 * with DHotelService message codes. Any failure removes the notification and the partial file and
 * shows a toast on the main thread. If setInstall(true) was called before start, a finished
 * download then opens the package installer.
 */
package com.weldelio.web.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.telrilio.web.R;
import com.weldelio.web.DHotelService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载安装包：进度显示在通知 9999 中，下载完成后打开安装界面
 */
public class HttpDownloadThread extends Thread {

	private static final int NF_ID = 9999;

	private Context context;
	private String url;
	private String dir;
	private String appName;
	private Handler handler;
	/**
	 * Defaults to false, so without setInstall(true) the thread stops after reporting
	 * msg_download_complete.
	 */
	private boolean install = false;
	private String agent = "";

	public HttpDownloadThread(Context context, String url, String dir,
			String packageName, String appName, String icon, Handler handler,
			boolean isUpdate) {
		this.context = context;
		this.url = url;
		this.dir = dir;
		this.appName = appName;
		this.handler = handler;
	}

	public void setInstall(boolean install) {
		this.install = install;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon,
				context.getString(R.string.update_ing), System.currentTimeMillis());
		notification.contentView = new RemoteViews(context.getPackageName(),
				R.layout.update_notification);
		notification.contentView.setImageViewResource(R.id.update_notifi_icon,
				R.drawable.icon);
		notification.contentView.setTextViewText(R.id.update_notifi_title,
				context.getString(R.string.app_name) + context.getString(R.string.update));
		notification.contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(), 0);
		// Ongoing, so it can't be swiped away mid-download; it is cancelled by id when the
		// download ends or fails.
		notification.flags = Notification.FLAG_ONGOING_EVENT;

		File apk = new File(dir, appName + ".apk");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestProperty("User-Agent", agent);
			// A non-200 status goes through the same cleanup as a network error.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			byte[] buf = new byte[8192];
			int read, done = 0, shown = -1;
			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
				done += read;
				// Long math avoids int overflow on big files: done 30,000,000 of total 40,000,000
				// gives 3,000,000,000 / 40,000,000 = 75. An unknown length (-1) keeps it at 0.
				int percent = total > 0 ? (int) (done * 100L / total) : 0;
				// Updates only when the whole percent changes, at most 101 times, not once per 8
				// KB chunk.
				if (percent != shown) {
					shown = percent;
					notification.contentView.setProgressBar(R.id.progressBar1, 100, percent, false);
					notification.contentView.setTextViewText(R.id.textView1, percent + "%");
					manager.notify(NF_ID, notification);
					send(DHotelService.msg_download_progress, percent, null);
				}
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			manager.cancel(NF_ID);
			apk.delete();
			send(DHotelService.msg_download_install_canceled, 0, null);
			// This thread has no Looper, so the toast is posted to the main one.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, R.string.update_fail, Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		manager.cancel(NF_ID);
		send(DHotelService.msg_download_complete, 100, apk.getPath());
		if (install) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk),
					"application/vnd.android.package-archive");
			// Lets the installer start from a context that is not an activity, such as a service.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			send(DHotelService.msg_install_apk, 0, apk.getPath());
		}
	}

	/**
	 * Without a handler, messages are dropped.
	 */
	private void send(int what, int arg, Object obj) {
		if (handler != null) {
			handler.obtainMessage(what, arg, 0, obj).sendToTarget();
		}
	}
}
