/*
 * Robolectric tests of NotificationService against a local prosody server. setUp starts prosody,
 * takes the service intent the application has already asked to start, creates the service from it
 * and waits until the service has stored its push account name. Each push test sends a
 * notification IQ through PushSender to that account and then checks the result: an alert
 * activity, a status-bar notification, or nothing when the package differs. Two further tests
 * cover destroying the service before it listens and reconnecting after a connectivity broadcast.
 * tearDown destroys the service after each test.
 */
package org.android.dyd.msg;

import static com.weldelio.web.Host.nextActivity;
import static com.weldelio.web.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.weldelio.web.activity.AlertActivity;
import com.weldelio.web.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.Prosody;
import stubs.PushSender;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<NotificationService> controller;
	private String user;

	@Before
	public void setUp() throws Exception {
		Prosody.start();
		// Pops the start request the application queued before the test ran; if none was queued,
		// started is null and the next line throws.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("org.android.dyd.msg.NotificationService", started.getAction());
		controller = Robolectric.buildService(NotificationService.class, started).create();
		// Polls until the service has written XMPP_USERNAME to the "DHotelService" preferences;
		// push() sends to that name, so no test can push before it is set.
		waitFor(() -> (user = app.getSharedPreferences("DHotelService", 0)
				.getString("XMPP_USERNAME", null)) != null);
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	/**
	 * Only the package and display place vary between tests; "com.telrilio.web" is what the tests
	 * treat as this app, and showlocation "1" is expected to open the dialog while "2" is expected
	 * to post a notification.
	 */
	private static Map<String, String> message(String packagename, String showlocation) {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("apiKey", "1234567890");
		fields.put("title", "新品上架");
		fields.put("message", "冬季新品已经上架");
		fields.put("packagename", packagename);
		fields.put("infoid", "101");
		fields.put("infotype", "1");
		fields.put("showlocation", showlocation);
		return fields;
	}

	/** Pushes once the client is logged in, trying for at most 15 s. */
	private void push(Map<String, String> fields) throws Exception {
		// 150 tries with a 100 ms sleep give the 15 s; any exception from send is taken as the
		// client not being online yet, and the loop tries again.
		for (int i = 0; i < 150; i++) {
			try {
				PushSender.send(user, fields);
				return;
			} catch (Exception notYetOnline) {
				Thread.sleep(100);
			}
		}
		fail("the client never came online");
	}

	@Test
	public void pushedMessageForThisPackageOpensTheMessageDialog() throws Exception {
		push(message("com.telrilio.web", "1"));
		Intent alert = nextActivity();
		assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
		// The expected title is the pushed "新品上架" with the "微商城: " prefix in front.
		assertEquals("微商城: 新品上架", alert.getStringExtra("title"));
		assertEquals("冬季新品已经上架", alert.getStringExtra("content"));
		// infotype "1" is expected back as the int extra "type", and infoid "101" as the string
		// extra "id".
		assertEquals(1, alert.getIntExtra("type", 0));
		assertEquals("101", alert.getStringExtra("id"));
	}

	@Test
	public void pushedMessageForTheStatusBarPostsANotification() throws Exception {
		push(message("com.telrilio.web", "2"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification may be posted after send returns, so this polls until the shadow
		// manager holds at least one.
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("微商城: 新品上架", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The notification's content intent must open MainActivity when tapped.
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pushedMessageForAnotherPackageShowsNothing() throws Exception {
		push(message("com.other.shop", "1"));
		// Nothing should appear, so the test waits a full second before checking that no activity
		// was started.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void destroyedBeforeItListensStopsCleanly() {
		// Only built, not created, so the service's executor can be given a blocking task before
		// create() runs.
		ServiceController<NotificationService> early = Robolectric.buildService(NotificationService.class);
		// Holds the task queue, so the service is destroyed before its InitTask starts listening.
		early.get().getExecutorService().submit(() -> {
			Thread.sleep(60000);
			return null;
		});
		try {
			early.create().destroy();
		} finally {
			// shutdownNow interrupts the 60-second sleep, so the blocking task does not outlive
			// the test; the test passes when create and destroy both return without throwing.
			early.get().getExecutorService().shutdownNow();
		}
	}

	@Test
	public void networkComingBackConnectsAgain() throws Exception {
		// This push only serves to wait until the client is online, since a message for another
		// package starts no screen.
		push(message("com.other.shop", "1"));
		controller.get().disconnect();
		// Blocks until an empty task on the service's executor has run, before the offline check.
		controller.get().getExecutorService().submit(() -> { }).get();
		try {
			// A single direct send rather than push(), because failure is expected here; if it
			// succeeds, the disconnect did not take effect.
			PushSender.send(user, message("com.telrilio.web", "1"));
			fail("pushed to a client that was disconnected");
		} catch (Exception offline) {
			// the client is offline
		}

		// The connectivity broadcast is what should make the service connect again; push() then
		// retries for up to 15 s until it is back.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> true);
		push(message("com.telrilio.web", "1"));
		assertEquals(AlertActivity.class.getName(), nextActivity().getComponent().getClassName());
	}
}
