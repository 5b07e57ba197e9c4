/*
 * Stand-in for the Android host: runs the app in Robolectric as Android would and prints each
 * screen as it comes. Robolectric creates the application; this starts the launcher activity and
 * then every activity and service the app asks Android for (broadcasts reach the manifest's
 * receiver through Robolectric itself), against the shop server's stand-in and prosody.
 * Intents that no component of the app answers (dialer, installer, settings, WeChat) are printed.
 * Run with: mvn test -Dtest=AppRunner -Dseconds=30 [-Dshop.data=FOLDER]
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppRunner {

	private final List<Activity> activities = new ArrayList<>();
	private Application app;

	@Test
	public void run() throws Exception {
		File stubs = new File(System.getProperty("stubs.dir", "stubs"));
		ShopServer shop = ShopServer.start(new File(System.getProperty("shop.data",
				new File(stubs, "shop").getPath())));
		Prosody.start();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
		startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		String last = "";
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Intent intent;
				while ((intent = shadowOf(app).getNextStartedService()) != null) {
					startService(intent);
				}
				while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
					startActivity(intent);
				}
				String screen = screen();
				if (!screen.equals(last)) {
					System.out.println("---- " + (end - System.currentTimeMillis()) / 1000 + " s left\n" + screen);
					last = screen;
				}
				Thread.sleep(200);
			}
		} finally {
			shop.stop();
		}
	}

	private void startActivity(Intent intent) throws Exception {
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
			System.out.println("asks Android for: " + intent + " " + intent.getExtras());
			return;
		}
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// Android would pause and stop the activity underneath and could reuse an instance under
		// singleTop or singleTask launch modes; here every intent builds a fresh instance and
		// brings it to resumed, while earlier ones stay resumed.
		activities.add(Robolectric.buildActivity(cls, intent).setup().get());
	}

	private void startService(Intent intent) throws Exception {
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
		Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
		// Android calls onBind only when a client binds, and once per intent; here onBind runs at
		// every start, before any client asks, and its binder is registered for that component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
				service.onBind(intent));
	}

	private String screen() {
		StringBuilder sb = new StringBuilder();
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				sb.append("activity ").append(activity.getClass().getSimpleName()).append('\n');
				describe(activity.getWindow().getDecorView(), sb, "  ");
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("dialog\n");
			describe(dialog.getWindow().getDecorView(), sb, "  ");
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			sb.append("toast ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			sb.append("notification ").append(n.tickerText).append(" | ")
					.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
					.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		String user = app.getSharedPreferences("DHotelService", Context.MODE_PRIVATE)
				.getString("XMPP_USERNAME", null);
		if (user != null) {
			sb.append("push account ").append(user).append('\n');
		}
		return sb.toString();
	}

	private static void describe(View view, StringBuilder sb, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			sb.append(indent).append("WebView ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(indent).append(view.getClass().getSimpleName()).append(" \"")
					.append(((TextView) view).getText()).append("\"\n");
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			Drawable picture = ((ImageView) view).getDrawable();
			sb.append(indent).append(view.getClass().getSimpleName()).append(" picture ")
					.append(picture.getIntrinsicWidth()).append('x').append(picture.getIntrinsicHeight()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), sb, indent);
			}
		}
	}
}
