/*
 * Each instance builds and posts one status-bar notification. Both constructors copy their message
 * fields and then call init at once, which creates the notification and its tap action and passes
 * it to the NotificationManager under the caller's id. The JSON constructor falls back to empty
 * defaults for missing keys and leaves shopid at 0.
 */
package com.weldelio.web.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.telrilio.web.R;
import com.weldelio.web.DHotelApplication;
import com.weldelio.web.activity.MainActivity;

import org.json.JSONObject;

public class MessageNotification {

	private NotificationManager manager;
	private Notification notification;
	private Context context;
	private String title = "";
	private String content = "";
	private int type = 0;
	private String id = "";
	private int action_type = 0;
	private int shopid = 0;
	private String packagename = "";
	/**
	 * Both constructors overwrite this default with the caller's id, and posting again under the
	 * same id replaces the earlier notification.
	 */
	private int NF_ID = 7777;

	public MessageNotification(Context context, String title, String content,
			int type, String id, int action_type, int id_notify, int shopid) {
		super();
		this.context = context;
		this.title = title;
		this.content = content;
		this.type = type;
		this.id = id;
		this.action_type = action_type;
		this.NF_ID = id_notify;
		this.shopid = shopid;
		init();

	}

	public MessageNotification(Context context, JSONObject jsondata,
			int id_notify) {
		super();
		this.context = context;
		this.title = jsondata.optString("title", this.title);
		this.content = jsondata.optString("content", this.content);
		this.type = jsondata.optInt("infotype", 0);
		this.id = jsondata.optString("infoid", "");
		this.action_type = jsondata.optInt("promotiontype", 0);
		this.NF_ID = id_notify;
		init();

	}

	public void init() {
		try {

			// 在Android进行通知处理，首先需要重系统哪里获得通知管理器NotificationManager，它是一个系统Service。
			// Create the notification to be displayed in the status bar.
			packagename = DHotelApplication.getContext()
					.getPackageName();
			notification = new Notification(R.drawable.icon, title,
					System.currentTimeMillis());
			notification.icon = R.drawable.icon;
			// 对开启的Activity的一些配置，比如需要传递给Activity的具体信息，标志等。
			Intent i = new Intent(context, MainActivity.class);
			i.putExtra("type", 1);
			i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The time-based data URI makes each tap intent differ, so the PendingIntent below is
			// not merged with one made for an earlier notification.
			i.setData(Uri.parse("custom://" + System.currentTimeMillis()));

			// 创建点击通知时启动Activity的PendingIntent。
			notification.contentIntent = PendingIntent.getActivity(context, 0,
					i, PendingIntent.FLAG_UPDATE_CURRENT); // 只允许存在一个
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// Html.fromHtml reduces the content to plain text, so markup is not shown as tags.
			notification.setLatestEventInfo(context, title,
					Html.fromHtml(content).toString(),
					notification.contentIntent);

			// 通过NotificationManager对象来将一个Notification通知发送到系统状态栏。
			manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(NF_ID, notification);

		} catch (Exception e) {
			// On any failure the trace is printed and no notification appears.
			e.printStackTrace();
		}
	}

}
