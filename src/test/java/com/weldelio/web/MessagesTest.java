/*
 * Robolectric tests of DHotelService's message poll and of AlertActivity. The poll tests start a
 * ShopServer on a fresh copy of the stub data, check that the app requested the service, and take
 * a service built by Robolectric. They run its Timer task by hand, then check the dialogs,
 * notification and stored msgrequesttime. Another test checks that destroying the service ends its
 * Timer thread.
 */
package com.weldelio.web;

import static com.weldelio.web.Host.nextActivity;
import static com.weldelio.web.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.telrilio.web.R;
import com.weldelio.web.activity.AlertActivity;
import com.weldelio.web.activity.MainActivity;
import com.weldelio.web.activity.UpdateActivity;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Both poll tests set msgrequesttime here to 1 before polling and read it back afterwards.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("DHotelService", 0);

	/**
	 * Runs the poll that DHotelService schedules on its Timer instead of waiting 5 min, on a
	 * thread of its own with no Looper, as the Timer does.
	 */
	private static void poll(DHotelService service) throws Exception {
		// Anonymous classes of DHotelService are named $1, $2 and so on. The loop stops at the
		// first TimerTask and throws ClassNotFoundException if it reaches a missing number first.
		for (int i = 1;; i++) {
			Class<?> c = Class.forName(DHotelService.class.getName() + "$" + i);
			if (TimerTask.class.isAssignableFrom(c)) {
				// An anonymous inner class's constructor takes the outer instance, hence
				// newInstance(service); setAccessible opens the non-public constructor.
				Constructor<?> constructor = c.getDeclaredConstructors()[0];
				constructor.setAccessible(true);
				Thread timer = new Thread((TimerTask) constructor.newInstance(service));
				timer.start();
				// join makes the poll's body finish before the test goes on; callbacks it posts
				// elsewhere are awaited later.
				timer.join();
				return;
			}
		}
	}

	private DHotelService startedService() {
		List<String> started = new ArrayList<String>();
		Intent intent;
		// Drains every recorded service start, naming each by class, or by action when it has no
		// component.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			started.add(intent.getComponent() == null ? intent.getAction()
					: intent.getComponent().getClassName());
		}
		assertTrue(started.toString(), started.contains(DHotelService.class.getName()));
		return Robolectric.buildService(DHotelService.class).create().get();
	}

	@Test
	public void pollShowsEachMessageWhereItAsksAndStoresTheNewRequestTime() throws Exception {
		ShopServer shop = ShopServer.start(Host.shopData());
		try {
			DHotelService service = startedService();
			prefs.edit().putString("msgrequesttime", "1").commit();
			long before = System.currentTimeMillis() / 1000;
			poll(service);

			// The message dialog and the update check's dialog are asked for from two threads:
			// the host may record them in either order.
			Intent alert = nextActivity();
			Intent update = nextActivity();
			// Swaps the two intents when the update dialog came first.
			if (alert.getComponent().getClassName().equals(UpdateActivity.class.getName())) {
				Intent first = alert;
				alert = update;
				update = first;
			}
			assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
			assertEquals("新品上架", alert.getStringExtra("title"));
			assertEquals("冬季新品已经上架，欢迎选购。", alert.getStringExtra("content"));
			assertEquals(1, alert.getIntExtra("type", 0));
			assertEquals("101", alert.getStringExtra("id"));

			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// Runs the main looper until at least one notification has been posted.
			waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			assertEquals("限时优惠", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
			assertEquals(1, tap.getIntExtra("type", 0));

			assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
			assertEquals("http://api.mb.shopserver.example/apk/app.apk", update.getStringExtra("apkurl"));

			// The poll must have replaced the old time 1 with one no earlier than its start, in
			// seconds.
			assertTrue(Long.parseLong(prefs.getString("msgrequesttime", "")) >= before);
		} finally {
			shop.stop();
		}
	}

	@Test
	public void failedPollKeepsTheRequestTime() throws Exception {
		// A server error, not a refused connection: loopj retries those for seconds, and the
		// retried poll would answer into the next test.
		File data = Host.shopData();
		// Deleting messages.json from this copy is what makes the server answer the message
		// request with an error.
		new File(data, "messages.json").delete();
		ShopServer shop = ShopServer.start(data);
		try {
			DHotelService service = startedService();
			prefs.edit().putString("msgrequesttime", "1").commit();
			poll(service);
			// Runs the main looper for two seconds of wall time, giving any late callback time to
			// change the stored time.
			long end = System.currentTimeMillis() + 2000;
			waitFor(() -> System.currentTimeMillis() > end);
			assertEquals("1", prefs.getString("msgrequesttime", ""));
			assertEquals(null, shadowOf(app).getNextStartedActivity());
		} finally {
			shop.stop();
		}
	}

	@Test
	public void destroyedServiceStopsItsPollTimer() throws Exception {
		// Threads alive before onCreate, so the new Timer thread can be told apart.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<DHotelService> controller = Robolectric.buildService(DHotelService.class).create();
		Thread timer = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer names its thread "Timer-" plus a number.
			if (!before.contains(t) && t.getName().startsWith("Timer-")) {
				timer = t;
			}
		}
		assertNotNull(timer);
		controller.destroy();
		// Waits at most 5 s for the Timer thread to end after destroy.
		timer.join(5000);
		assertFalse(timer.isAlive());
	}

	private static AlertActivity alert() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertActivity.class);
		intent.putExtra("title", "新品上架");
		intent.putExtra("content", "冬季<b>新品</b>已经上架");
		// setup takes the activity through create, start and resume, so the views are filled.
		return Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
	}

	@Test
	public void messageDialogShowsTheMessageAndOpensTheList() {
		AlertActivity alert = alert();
		assertEquals("新品上架", ((TextView) alert.findViewById(R.id.alert_title)).getText().toString());
		// No bold tags remain in the shown text, so the content was rendered as HTML.
		assertEquals("冬季新品已经上架",
				((TextView) alert.findViewById(R.id.alert_content)).getText().toString());

		alert.findViewById(R.id.alert_dialog_btn_ok).performClick();
		Intent list = shadowOf(alert).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(1, list.getIntExtra("type", 0));
		assertTrue(alert.isFinishing());

		AlertActivity other = alert();
		other.findViewById(R.id.alert_dialog_btn_cancel).performClick();
		assertTrue(other.isFinishing());
		// Cancel must close the dialog without starting any activity.
		assertEquals(null, shadowOf(other).getNextStartedActivity());
	}
}
