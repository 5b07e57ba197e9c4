/*
 * Tests MainActivity, a WebView screen: the page it loads for each "type" extra, how its
 * WebViewClient routes links, how back is handled, and the methods a page can call (getImei,
 * sendMessage, shareByWeixin). No server runs here; start builds a fully set-up activity from an
 * intent holding only the type extra. Started activities and toasts are read from Robolectric's
 * shadows.
 */
package com.weldelio.web.activity;

import static com.weldelio.web.Host.nextActivity;
import static com.weldelio.web.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.telrilio.web.R;
import com.weldelio.web.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static MainActivity start(int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// Type 0 loads the portal page and type 1 the message list, as the tests below expect.
		intent.putExtra("type", type);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static WebView webView(MainActivity main) {
		return (WebView) main.findViewById(R.id.webView);
	}

	@Test
	public void portalLoadsWithTheDeviceParameters() {
		MainActivity main = start(0);
		String url = shadowOf(webView(main)).getLastLoadedUrl();
		// Passing url as the assertion message shows the whole loaded address when a check fails.
		assertTrue(url, url.startsWith("http://api.portal.example/web/info_showWebInfo.do?"));
		assertTrue(url, url.contains("tenantid=10001"));
		assertTrue(url, url.contains("packagename=com.telrilio.web"));
		assertTrue(url, url.contains("systype=android"));
		assertEquals(main.getString(R.string.app_name),
				((TextView) main.findViewById(R.id.title_name)).getText().toString());

		// goHome is called with a null view, as a button's click handler would be, and must finish
		// the screen.
		main.goHome(null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void messageTypeLoadsTheMessageList() {
		String url = shadowOf(webView(start(1))).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://api.portal.example/web/info_makeList.do?tenantid="));
	}

	@Test
	public void linksOpenDialerMailAndMapOrLoadInPlace() {
		MainActivity main = start(0);
		WebView web = webView(main);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// A tel: link is handled outside the WebView, so shouldOverrideUrlLoading returns true and
		// a dial screen opens with the same number; mailto: and geo: links also start activities.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:4008001234"));
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4008001234", dial.getDataString());

		client.shouldOverrideUrlLoading(web, "mailto:shop@portal.example");
		assertEquals("mailto:shop@portal.example", shadowOf(main).getNextStartedActivity().getDataString());
		client.shouldOverrideUrlLoading(web, "geo:31.2,121.4");
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

		// An address on the portal host is loaded in the same WebView, while one on another host
		// starts an activity and leaves the WebView on the last portal page.
		client.shouldOverrideUrlLoading(web, "http://api.portal.example/web/detail.do");
		assertEquals("http://api.portal.example/web/detail.do", shadowOf(web).getLastLoadedUrl());

		// Another site goes to the browser, out of reach of the page calls.
		client.shouldOverrideUrlLoading(web, "http://other.example/page.html");
		assertEquals("http://other.example/page.html", shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals("http://api.portal.example/web/detail.do", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void backGoesThroughHistoryThenExitsOnTheSecondPress() {
		MainActivity main = start(0);
		WebView web = webView(main);
		// With history available, back goes back one page and shows no hint; with none, the first
		// press shows the exit hint and the second exits.
		shadowOf(web).setCanGoBack(true);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		shadowOf(web).setCanGoBack(false);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(main.getString(R.string.logo_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		Host.assertExits(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(main.isFinishing());
	}

	@Test
	public void pageGetsTheImei() {
		MainActivity main = start(0);
		TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is set after the activity starts, so getImei must read it when called
		// rather than at startup.
		shadowOf(tm).setDeviceId("861234567890123");
		assertEquals("861234567890123", main.getImei());
	}

	@Test
	public void sendMessageOpensTheSmsComposer() {
		MainActivity main = start(0);
		main.sendMessage("看看这家店");
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("看看这家店", sms.getStringExtra("sms_body"));
	}

	private static void installWeChat() {
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Registers a package under this name so the share finds its target app installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
	}

	@Test
	public void shareToFriendsAndMomentsReachesWeChat() throws Exception {
		installWeChat();
		MainActivity main = start(0);
		StringBuilder content = new StringBuilder();
		// Sixty copies of a ten-character phrase make 600 characters; the share is expected to cut
		// the description to 500.
		for (int i = 0; i < 60; i++) {
			content.append("新品上架，欢迎选购。");
		}

		// The last argument picks the scene: 1 gives scene 0 and 2 gives scene 1, as checked
		// below.
		main.shareByWeixin("wx0123456789abcdef", content.toString(), 1);
		Intent friends = nextActivity();
		assertEquals("com.tencent.mm", friends.getPackage());
		assertEquals(0, friends.getIntExtra("scene", -1));
		assertEquals(main.getString(R.string.app_name), friends.getStringExtra("title"));
		assertEquals(500, friends.getStringExtra("description").length());
		assertTrue(friends.getStringExtra("webpageUrl").startsWith(
				"http://m.portal.example/web/info_shareDetail.do?"));
		assertTrue(friends.getStringExtra("webpageUrl").contains("wxkey=wx0123456789abcdef"));
		assertTrue(friends.getByteArrayExtra("thumbData").length > 0);

		main.shareByWeixin("wx0123456789abcdef", "新品", 2);
		assertEquals(1, nextActivity().getIntExtra("scene", -1));
	}

	@Test
	public void shareSaysWhenItIsNotOpenOrWeChatIsMissing() throws Exception {
		MainActivity main = start(0);
		// An empty app id stops the share with the not-open message; with an id but no target
		// package installed, the missing-app message is shown and no activity is started.
		main.shareByWeixin("", "新品", 1);
		assertEquals(main.getString(R.string.xml_share_no_open), ShadowToast.getTextOfLatestToast());

		main.shareByWeixin("wx0123456789abcdef", "新品", 1);
		assertEquals(main.getString(R.string.share_no_weixin), ShadowToast.getTextOfLatestToast());
		waitFor(() -> true);
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}
}
