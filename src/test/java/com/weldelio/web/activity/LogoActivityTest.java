/*
 * Tests the splash screen: pictures from the shop server filling a ViewFlipper, swiping through
 * them, storing the init data, falling back to MainActivity on errors, the no-network dialog and
 * the update offer dialog. start() launches the server only when none is running and builds a
 * fully set-up LogoActivity; tearDown stops the server only if one was started. holdSettings
 * renames settings.json away so the server answers with an error, and returns a Runnable that
 * renames it back. startWithoutNetwork starts the server itself, marks every network disconnected
 * and returns the controller, so a test can drive pause, stop and restart.
 */
package com.weldelio.web.activity;

import static com.weldelio.web.Host.edit;
import static com.weldelio.web.Host.nextActivity;
import static com.weldelio.web.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telrilio.web.R;
import com.weldelio.web.Host;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

	private File data;
	private ShopServer shop;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		data = Host.shopData();
	}

	@After
	public void tearDown() {
		// shop stays null when a test never started the server, or after a test stopped it and
		// cleared the field itself.
		if (shop != null) {
			shop.stop();
		}
	}

	private LogoActivity start() throws Exception {
		if (shop == null) {
			shop = ShopServer.start(data);
		}
		return Robolectric.buildActivity(LogoActivity.class).setup().get();
	}

	private static ViewFlipper flipper(LogoActivity logo) {
		return (ViewFlipper) logo.findViewById(R.id.logo_viewflipper);
	}

	private static void swipe(LogoActivity logo, float fromX, float toX) {
		// Calls onFling directly with a down and an up event at the same height; going from x 300
		// to 100 moves forward a picture and from 100 to 300 moves back, as the tests show.
		logo.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0),
				MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 100, 0), 0, 0);
	}

	/** Holds settings.json back, so that the pictures' request gets a server error. */
	private Runnable holdSettings() {
		File settings = new File(data, "settings.json");
		File held = new File(data, "settings.held");
		settings.renameTo(held);
		return () -> held.renameTo(settings);
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void picturesFillTheFlipperAndSwipingPastTheLastOpensThePortal() throws Exception {
		LogoActivity logo = start();
		ViewFlipper flipper = flipper(logo);
		// The served data holds three pictures, so the flipper is ready once it has three children
		// and is visible.
		waitFor(() -> flipper.getChildCount() == 3 && flipper.getVisibility() == View.VISIBLE);

		// Trace: 300→100 shows child 1, 100→300 returns to 0, two more forward swipes reach child
		// 2, the last one; only the swipe after that finishes the splash and opens MainActivity.
		swipe(logo, 300, 100);
		assertEquals(1, flipper.getDisplayedChild());
		swipe(logo, 100, 300);
		assertEquals(0, flipper.getDisplayedChild());
		swipe(logo, 300, 100);
		swipe(logo, 300, 100);
		assertFalse(logo.isFinishing());
		swipe(logo, 300, 100);
		assertTrue(logo.isFinishing());
		assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void initPartIsStored() throws Exception {
		start();
		// tenantid is a static field set when the init part of the reply is read, so the test
		// polls it as the sign that the preferences are written.
		waitFor(() -> "10001".equals(LogoActivity.tenantid));
		Context app = RuntimeEnvironment.getApplication();
		android.content.SharedPreferences prefs = app.getSharedPreferences("DHotelService", 0);
		assertEquals("wx0123456789abcdef", prefs.getString("wxapp_id", ""));
		assertEquals("示例商店", prefs.getString("shopName", ""));
		assertEquals("true", prefs.getString("ZFBPAY", ""));
		assertEquals("flase", prefs.getString("HDFKPAY", ""));
		assertEquals("4008001234", LogoActivity.phoneNum);
	}

	@Test
	public void serverErrorOrNoPicturesOpensThePortal() throws Exception {
		// Two fallbacks in turn: first the held settings make the server reply with an error,
		// then, with the settings back but every picture deleted, the reply has no pictures; both
		// must open MainActivity.
		Runnable giveBack = holdSettings();
		LogoActivity failed = start();
		waitFor(failed::isFinishing);
		assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());

		giveBack.run();
		for (File pic : new File(data, "pics").listFiles()) {
			pic.delete();
		}
		LogoActivity logo = start();
		waitFor(logo::isFinishing);
		assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void serverDownShowsTheLastGoodReply() throws Exception {
		LogoActivity first = start();
		waitFor(() -> flipper(first).getChildCount() == 3);
		// Clearing shop keeps tearDown from stopping the stopped server; the second splash is
		// built directly, not through start(), so no new server is started and the pictures must
		// come from the reply the first splash kept.
		shop.stop();
		shop = null;

		LogoActivity second = Robolectric.buildActivity(LogoActivity.class).setup().get();
		waitFor(() -> flipper(second).getChildCount() == 3);
	}

	@Test
	public void skipButtonOpensThePortal() throws Exception {
		LogoActivity logo = start();
		// closeLogo is called with a null view, as the skip button's click handler would be.
		logo.closeLogo(null);
		assertTrue(logo.isFinishing());
		assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void backOnceSaysHowToExitAndTwiceExits() throws Exception {
		LogoActivity logo = start();
		// The first back press only shows the exit hint; the second one, sent with the same event,
		// must exit, which Host.assertExits checks.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		logo.dispatchKeyEvent(back);
		assertEquals(logo.getString(R.string.logo_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(logo.isFinishing());

		Host.assertExits(() -> logo.dispatchKeyEvent(back));
		assertTrue(logo.isFinishing());
	}

	private static void network(NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network the shadow connectivity manager knows is given the same state, so no
		// network reads as connected when DISCONNECTED is set.
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(state);
		}
	}

	private ActivityController<LogoActivity> startWithoutNetwork() throws Exception {
		// The server is started here because this path bypasses start(); leaving shop set lets
		// tearDown stop it.
		shop = ShopServer.start(data);
		network(NetworkInfo.State.DISCONNECTED);
		return Robolectric.buildActivity(LogoActivity.class).setup();
	}

	@Test
	public void noNetworkSettingsOpensWirelessSettingsAndChecksAgainOnReturn() throws Exception {
		// Offline, the pictures' request fails.
		Runnable giveBack = holdSettings();
		ActivityController<LogoActivity> controller = startWithoutNetwork();
		Dialog first = dialog();
		assertTrue(first.isShowing());
		assertEquals(controller.get().getString(R.string.friend_warn),
				((TextView) first.findViewById(R.id.dialogLoginTitleTextView)).getText().toString());
		assertEquals(controller.get().getString(R.string.net_pormpt),
				((TextView) first.findViewById(R.id.text)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.imgicon).getVisibility());

		first.findViewById(R.id.button_yes).performClick();
		assertFalse(first.isShowing());
		Intent settings = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());

		// Returning from the settings screen is played out as pause, stop and restart; with the
		// network still down a new dialog must show, and the splash must still be open a second
		// later.
		controller.pause().stop().restart();
		assertNotSame(first, dialog());
		assertTrue(dialog().isShowing());
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertFalse(controller.get().isFinishing());

		// Back with the network, the pictures are asked for again.
		giveBack.run();
		// Restoring the settings and the network before pressing yes and restarting again lets the
		// pictures request succeed and fill the flipper.
		network(NetworkInfo.State.CONNECTED);
		dialog().findViewById(R.id.button_yes).performClick();
		controller.pause().stop().restart();
		waitFor(() -> flipper(controller.get()).getChildCount() == 3);
	}

	@Test
	public void noNetworkCancelOrBackClosesTheSplash() throws Exception {
		LogoActivity logo = startWithoutNetwork().get();
		dialog().findViewById(R.id.button_no).performClick();
		assertTrue(logo.isFinishing());

		// The server is still running and networks are still disconnected, so this second splash
		// shows the dialog again; pressing back on it must close the splash like the cancel
		// button.
		LogoActivity again = Robolectric.buildActivity(LogoActivity.class).setup().get();
		dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
	}

	@Test
	public void updateNextTimeClosesTheDialogAndTheSplashGoesOn() throws Exception {
		// Turning on offerupdate makes the reply offer an update, shown as a dialog whose text is
		// the release notes.
		edit(data, "settings.json", "\"offerupdate\": false", "\"offerupdate\": true");
		LogoActivity logo = start();
		waitFor(() -> dialog() != null && dialog().isShowing());
		TextView memo = (TextView) dialog().findViewById(R.id.text);
		assertEquals("1. 首页改版\n2. 修复了一些问题", memo.getText().toString());

		// Choosing later only closes the dialog; the splash keeps running.
		dialog().findViewById(R.id.button_no).performClick();
		Host.waitFor(() -> !dialog().isShowing());
		assertFalse(logo.isFinishing());
	}

	@Test
	public void updateNowDownloadsTheApkAndOpensTheInstaller() throws Exception {
		edit(data, "settings.json", "\"offerupdate\": false", "\"offerupdate\": true");
		LogoActivity logo = start();
		waitFor(() -> dialog() != null && dialog().isShowing());
		// Choosing update at once finishes the splash right away, then the package is downloaded
		// and the installer is opened with it.
		dialog().findViewById(R.id.button_yes).performClick();
		assertTrue(logo.isFinishing());

		NotificationManager nm = (NotificationManager) logo.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent installer = nextActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File apk = new File(installer.getData().getPath());
		assertEquals(new File(data, "apk/app.apk").length(), apk.length());
		assertNull(shadowOf(nm).getNotification(9999));
	}

	@Test
	public void forcedUpdateHasNoSecondButtonAndClosesTheAppWhenDismissed() throws Exception {
		edit(data, "settings.json", "\"offerupdate\": false", "\"offerupdate\": true");
		// With forceupdate also on, the dialog has no second button, and dismissing it in any way
		// closes the splash.
		edit(data, "settings.json", "\"forceupdate\": false", "\"forceupdate\": true");
		LogoActivity logo = start();
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals(View.GONE, dialog().findViewById(R.id.button_no).getVisibility());
		dialog().dismiss();
		waitFor(logo::isFinishing);
	}
}
