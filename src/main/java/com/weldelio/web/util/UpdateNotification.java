/*
 * Posts an auto-cancelling status bar notification whose tap opens UpdateActivity with the apk
 * URL, this app's package name, title and content. Nothing is posted unless isUpdate is true and
 * apkUrl is non-empty. All the work happens in the constructor.
 */
package com.weldelio.web.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.telrilio.web.R;
import com.weldelio.web.activity.UpdateActivity;

/**
 * 版本更新的状态栏通知，点击打开 UpdateActivity
 */
public class UpdateNotification {

	private static final int NF_ID = 8888;

	public UpdateNotification(Context context, String title, String content,
			String apkUrl, boolean isUpdate) {
		if (!isUpdate || apkUrl == null || apkUrl.equals("")) {
			return;
		}
		try {
			Notification notification = new Notification(R.drawable.icon,
					title, System.currentTimeMillis());
			Intent i = new Intent(context, UpdateActivity.class);
			i.putExtra("apkurl", apkUrl);
			i.putExtra("packagename", context.getPackageName());
			i.putExtra("title", title);
			i.putExtra("content", content);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notification.contentIntent = PendingIntent.getActivity(context, 0,
					i, 0);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// The content may hold HTML, so it is converted to plain text for the notification
			// line.
			notification.setLatestEventInfo(context, title,
					Html.fromHtml(content).toString(),
					notification.contentIntent);
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(NF_ID, notification);
		} catch (Exception e) {
			// Any failure while building or posting only prints the stack trace, so callers never
			// see an exception.
			e.printStackTrace();
		}
	}
}
