/*
 * Tests the app-update flow against a ShopServer serving the folder from Host.shopData(): the
 * service's update check, which either posts a notification or starts UpdateActivity directly, and
 * the UpdateActivity dialog that downloads and opens the package. setUp marks storage mounted,
 * starts the server, creates one DHotelService and registers its binder, so that a bindService
 * call for that component reaches this same instance. Tests change the server's reply by editing
 * settings.json in the data folder before they call the code. tearDown stops the server after each
 * test.
 */
package com.weldelio.web;

import static com.weldelio.web.Host.edit;
import static com.weldelio.web.Host.nextActivity;
import static com.weldelio.web.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.telrilio.web.R;
import com.weldelio.web.activity.UpdateActivity;
import com.weldelio.web.receiver.MessageReceiver;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private File data;
	private ShopServer shop;
	private DHotelService service;

	@Before
	public void setUp() throws Exception {
		// Set before the server or service starts, so code that checks the external storage state
		// finds it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		data = Host.shopData();
		shop = ShopServer.start(data);
		service = Robolectric.buildService(DHotelService.class).create().get();
		// Without this registration, binding to DHotelService from UpdateActivity would get no
		// binder; the cancel test also relies on it to see connections released.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DHotelService.class), service.onBind(null));
	}

	@After
	public void tearDown() {
		shop.stop();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void updateCheckWithNotificationOpensUpdateActivityOnTap() throws Exception {
		// Swapping the address in settings.json makes the reply name the mb host; the service is
		// expected to store it under "server" in the DHotelService preferences, which is checked
		// below.
		edit(data, "settings.json", "http://api.qy.shopserver.example/", "http://api.mb.shopserver.example/");
		service.AppUpdate(true);
		// The check completes asynchronously, so the test polls until a notification appears
		// instead of reading it at once.
		waitFor(() -> !shadowOf(notifications()).getAllNotifications().isEmpty());
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("发现新版本 1.1", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// getSavedIntent returns the intent the notification's PendingIntent would start on tap,
		// so its target and extras can be checked without tapping.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(UpdateActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("http://api.mb.shopserver.example/apk/app.apk", tap.getStringExtra("apkurl"));
		assertEquals("com.telrilio.web", tap.getStringExtra("packagename"));
		assertEquals("发现新版本 1.1", tap.getStringExtra("title"));
		assertTrue(tap.getStringExtra("content").startsWith("1. 首页改版"));

		assertEquals("http://api.mb.shopserver.example/",
				app.getSharedPreferences("DHotelService", 0).getString("server", ""));
		// Swapping back and checking again with false shows the stored server follows each new
		// reply rather than keeping the first one.
		edit(data, "settings.json", "http://api.mb.shopserver.example/", "http://api.qy.shopserver.example/");
		service.AppUpdate(false);
		waitFor(() -> "http://api.qy.shopserver.example/".equals(
				app.getSharedPreferences("DHotelService", 0).getString("server", "")));
	}

	@Test
	public void updateCheckWithoutNotificationOpensUpdateActivity() throws Exception {
		// With false, no notification is posted and UpdateActivity is started straight away;
		// MessageReceiver's AppUpdate is expected to do the same.
		service.AppUpdate(false);
		assertEquals(UpdateActivity.class.getName(), nextActivity().getComponent().getClassName());

		new MessageReceiver().AppUpdate(false);
		Intent update = nextActivity();
		assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
		assertEquals("http://api.mb.shopserver.example/apk/app.apk", update.getStringExtra("apkurl"));
	}

	@Test
	public void noNewerVersionShowsNothing() throws Exception {
		// Lowering versioncode from 2 to 1 makes the served version no newer than the app, so
		// neither path should offer an update.
		edit(data, "settings.json", "\"versioncode\": 2", "\"versioncode\": 1");
		service.AppUpdate(true);
		new MessageReceiver().AppUpdate(false);
		// A non-empty "server" preference shows a reply was handled; the one-second wait after it
		// gives any late notification or activity time to appear before asserting there is none.
		waitFor(() -> !app.getSharedPreferences("DHotelService", 0).getString("server", "").isEmpty());
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Builds UpdateActivity with the same four extras the notification carries, so the dialog can
	 * be tested without running the update check.
	 */
	private static UpdateActivity updateActivity(String apkurl) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class);
		intent.putExtra("apkurl", apkurl);
		intent.putExtra("packagename", "com.telrilio.web");
		intent.putExtra("title", "发现新版本 1.1");
		intent.putExtra("content", "修复了一些问题");
		return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
	}

	@Test
	public void updateNowDownloadsThroughTheServiceAndOpensTheInstaller() throws Exception {
		UpdateActivity update = updateActivity("http://api.mb.shopserver.example/apk/app.apk");
		assertEquals("发现新版本 1.1",
				((TextView) update.findViewById(R.id.update_alert_title)).getText().toString());
		assertEquals("修复了一些问题",
				((TextView) update.findViewById(R.id.update_alert_content)).getText().toString());

		update.findViewById(R.id.update_alert_dialog_btn_ok).performClick();
		Intent installer = nextActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// Equal sizes show the installer was given the file downloaded from the server, not an
		// empty or partial one.
		assertEquals(new File(data, "apk/app.apk").length(), new File(installer.getData().getPath()).length());
		assertTrue(update.isFinishing());
	}

	@Test
	public void failedDownloadSaysSoAndInstallsNothing() throws Exception {
		UpdateActivity update = updateActivity("http://api.mb.shopserver.example/apk/missing.apk");
		update.findViewById(R.id.update_alert_dialog_btn_ok).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.update_fail), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		// After a failed download, no notification is left under id 9999.
		assertNull(shadowOf(notifications()).getNotification(9999));
	}

	@Test
	public void cancelClosesTheUpdateDialog() {
		UpdateActivity update = updateActivity("http://api.mb.shopserver.example/apk/app.apk");
		update.findViewById(R.id.update_alert_dialog_btn_cancel).performClick();
		assertTrue(update.isFinishing());
		// Cancelling must also release any connection the activity made to the service.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}
}
