/*
 * Handles push broadcasts with the action org.android.dyd.msg.MessageReceiver. onReceive reads the
 * message fields from the intent extras and keeps the message only when it targets this app.
 * initMessage then uses showlocation and infotype to open an alert screen, post a status-bar
 * notification or run an update check. AppUpdate posts to the update endpoint and acts on the
 * reply in a callback. Everything is started through the application context with new-task flags,
 * because a receiver has no activity of its own.
 */
package com.weldelio.web.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.telrilio.web.R;
import com.weldelio.web.DHotelApplication;
import com.weldelio.web.activity.AlertActivity;
import com.weldelio.web.activity.UpdateActivity;
import com.weldelio.web.net.DHotelRequestParams;
import com.weldelio.web.net.DHotelResponseHandler;
import com.weldelio.web.net.DHotelRestClient;
import com.weldelio.web.util.MessageNotification;
import com.weldelio.web.util.UpdateNotification;
import com.weldelio.web.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This broadcast receiver receives Android Push Notifications messages
 * registered apps sent via the AndroidPN server.
 * 
 */
public final class MessageReceiver extends BroadcastReceiver {

	private static final String TAG = "MessageReceiver";

	public MessageReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "action=" + action);

		// Any other action is ignored; only this action carries the extras read below.
		if ("org.android.dyd.msg.MessageReceiver".equals(action)) {
			String notificationId = intent
					.getStringExtra("NOTIFICATION_ID");
			String notificationApiKey = intent
					.getStringExtra("NOTIFICATION_API_KEY");
			String notificationTitle = intent
					.getStringExtra("NOTIFICATION_TITLE");
			// The app name is prefixed whatever arrives, so a missing title becomes "AppName:
			// null".
			notificationTitle = DHotelApplication.getContext()
					.getString(R.string.app_name) + ": " + notificationTitle;
			String notificationMessage = intent
					.getStringExtra("NOTIFICATION_MESSAGE");
			String notificationUri = intent
					.getStringExtra("NOTIFICATION_URI");
			String from = intent.getStringExtra("NOTIFICATION_FROM");
			String packetId = intent.getStringExtra("PACKET_ID");

			String packagename = intent
					.getStringExtra("NOTIFICATION_PACKAGENAME");
			String tenantid = intent
					.getStringExtra("NOTIFICATION_TENANTID");
			String infoid = intent.getStringExtra("NOTIFICATION_INFOID");
			// Absent integer extras read as 0; a showlocation of 0 later means nothing is shown.
			int infotype = intent.getIntExtra(
					"NOTIFICATION_INFOTYPE", 0);
			int showlocation = intent.getIntExtra(
					"NOTIFICATION_SHOWLOCATION", 0);
			int promotiontype = intent
					.getIntExtra("NOTIFICATION_PROMOTIONTYPE", 0);
			String createtime = intent
					.getStringExtra("NOTIFICATION_CREATETIME");
			int userid = intent.getIntExtra(
					"NOTIFICATION_USERID", 0);
			int messageid = intent.getIntExtra("NOTIFICATION_MESSAGEID",
					0);
			int shopid = intent.getIntExtra("NOTIFICATION_SHOPID", 0);
			Log.d(TAG, "notificationId=" + notificationId);
			Log.d(TAG, "notificationApiKey=" + notificationApiKey);
			Log.d(TAG, "notificationTitle=" + notificationTitle);
			Log.d(TAG, "notificationMessage=" + notificationMessage);
			Log.d(TAG, "notificationUri=" + notificationUri);
			Log.d(TAG, "packagename=" + packagename);
			Log.d(TAG, "tenantid=" + tenantid);
			Log.d(TAG, "infoid=" + infoid);
			Log.d(TAG, "infotype=" + infotype);
			Log.d(TAG, "showlocation=" + showlocation);
			Log.d(TAG, "promotiontype=" + promotiontype);
			Log.d(TAG, "createtime=" + createtime);
			Log.d(TAG, "userid=" + userid);
			Log.d(TAG, "messageid=" + messageid);
			Log.d(TAG, "shopid=" + shopid);

			Utils.getNumFromTel();

			boolean ismatch = false;
			// A non-empty package name decides the match on its own, and the tenant id is checked
			// only when the package name is null or empty. For example, a package "a.b" that
			// differs from Utils.packagename rejects the message even when tenantid equals
			// Utils.channel.
			if (packagename != null && !packagename.equals("")) {
				if (packagename.equals(Utils.packagename)) {
					ismatch = true;
				}
			} else if (tenantid != null && !tenantid.equals("")) {
				if (tenantid.equals(Utils.channel)) {
					ismatch = true;
				}
			}

			// Show the notification containing the general message. The
			// notification information can be fetched from the extras of the
			// intent.
			if (ismatch) {
				initMessage(infotype, notificationTitle, notificationMessage,
						infoid, createtime, showlocation, promotiontype,
						userid, messageid, shopid);
			}
		}
	}

	/**
	 * showlocation 1 shows the message in AlertActivity at once, showlocation 2 posts it to the
	 * status bar, and any other value does nothing. In both routes an infotype of -1 sends the
	 * message to AppUpdate instead: true on the status-bar route, false on the direct route.
	 */
	public void initMessage(int infotype, String title, String content,
			String id, String createtime, int showlocation, int action_type,
			int userid, int messageid, int shopid) {
		String brief = "";
		try {
			if (showlocation == 1) {
				if (infotype == -1) {
					AppUpdate(false);
				} else {
					brief = content;
					brief = brief.replace("<([\\S\\s]*)/>", "");
					Intent itemintent = new Intent(DHotelApplication
							.getContext(), AlertActivity.class);
					itemintent.putExtra("title", title);
					itemintent.putExtra("content", brief);
					itemintent.putExtra("type", infotype);
					itemintent.putExtra("id", id);
					itemintent.putExtra("action_type", action_type);

					// NEW_TASK is needed to start an activity from a non-activity context, and
					// MULTIPLE_TASK opens each alert in a new task instead of reusing one.
					itemintent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					itemintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					DHotelApplication.getContext().startActivity(itemintent);
				}
			} else if (showlocation == 2) {
				if (infotype == -1) {
					AppUpdate(true);
				} else {
					brief = content;
					brief = brief.replace("<([\\S\\s]*)/>", "");
					// The current time in milliseconds is reduced below Integer.MAX_VALUE so
					// intValue cannot overflow; 5,000,000,000 ms gives the id 705,032,706. Ids
					// that differ keep each message from replacing the previous one.
					Long id_data = System.currentTimeMillis() % Integer.MAX_VALUE;
					new MessageNotification(DHotelApplication.getContext(),
							title, brief, infotype, id, action_type,
							id_data.intValue(), shopid);
				}
			}
		} catch (Exception e) {
			// Any exception, such as a null content reaching replace, is only printed, so the bad
			// message is dropped.
			e.printStackTrace();
		}
	}

	/**
	 * The request is sent with empty parameters, and the reply is handled in the callback, so this
	 * method returns before anything is shown.
	 */
	public void AppUpdate(boolean flag) {
		final boolean showDialog = flag;

		// 读取版本号
		DHotelRequestParams params = new DHotelRequestParams();
		// Only the JSONObject success callback acts; array replies and failures are ignored.
		DHotelResponseHandler handler = new DHotelResponseHandler() {
			@Override
			public void onSuccess(JSONArray jsonobject) {
			}

			@Override
			public void onSuccess(JSONObject jsonobject) {
				try {
					SharedPreferences mPreferences = DHotelApplication
							.getContext().getSharedPreferences(
									DHotelApplication.PREFS_NAME,
									Context.MODE_PRIVATE);
					if (jsonobject.has("updateversion")) {
						jsonobject = jsonobject.getJSONObject("updateversion");
						String title = jsonobject.optString("title", "");
						String content = jsonobject.optString("memo", "");
						String updateurl = jsonobject.optString("updateurl", "");
						boolean updateflag = jsonobject.optBoolean("updateflag",
								false);

						String server = jsonobject.optString("server", "");
						// A non-empty server that differs from the stored one replaces the REST
						// base URL in memory and is persisted.
						if (server != null && !server.equals("")) {
							String oldserver = mPreferences.getString("server",
									"");
							if (!oldserver.equals(server)) {
								DHotelRestClient.BASE_URL = server;
								SharedPreferences.Editor edit = mPreferences
										.edit();
								edit.putString("server", server);
								edit.commit();
							}
						}

						if (showDialog) {
							new UpdateNotification(
									DHotelApplication.getContext(), title,
									content, updateurl, updateflag);
						} else {
							String packagename = DHotelApplication.getContext()
									.getPackageName();
							// The screen opens only when the update is flagged and a download URL
							// is present; otherwise the reply is consumed without any effect.
							if (updateflag && updateurl != null
									&& !updateurl.equals("")) {
								Intent itemintent = new Intent(
										DHotelApplication.getContext(),
										UpdateActivity.class);
								itemintent.putExtra("apkurl", updateurl);
								itemintent.putExtra("packagename", packagename);
								itemintent.putExtra("title", title);
								itemintent.putExtra("content", content);

								itemintent
										.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								itemintent
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								DHotelApplication.getContext().startActivity(
										itemintent);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};

			@Override
			public void onFailure(Throwable e) {
			};

		};
		DHotelRestClient.post(DHotelApplication.getContext(), DHotelRestClient.UPDATE,
				params, handler);

	}

}
