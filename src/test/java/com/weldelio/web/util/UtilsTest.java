/*
 * Tests static helpers in Utils: the dialog builders and which views each hides, the call dialog,
 * fillWithFaces, mkDir, reading the app details without a mobile network, the URL helpers, picture
 * download against ShopServer, and that reading a package's signature leaves no file open. Each
 * test gets a fresh plain Activity to own dialogs and start intents.
 */
package com.weldelio.web.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrilio.web.R;
import com.weldelio.web.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private static String text(Dialog dlg, int id) {
		return ((TextView) dlg.findViewById(id)).getText().toString();
	}

	@Test
	public void dialogWithTitleShowsTitleMessageIconAndButtons() {
		// Passing an icon resource shows the icon and a null cancel text hides the second button;
		// the second call's -1 icon and null title hide both the icon and the title.
		AlertDialog dlg = Utils.createAlertDialogWithTitle(activity, "标题", "内容", "确定", null,
				null, null, R.drawable.icon);
		assertTrue(dlg.isShowing());
		assertEquals("标题", text(dlg, R.id.dialogLoginTitleTextView));
		assertEquals("内容", text(dlg, R.id.text));
		assertEquals("确定", text(dlg, R.id.button_yes));
		assertEquals(View.GONE, dlg.findViewById(R.id.button_no).getVisibility());
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.imgicon).getVisibility());

		dlg = Utils.createAlertDialogWithTitle(activity, null, "内容", "确定", "取消", null, null, -1);
		assertEquals(View.GONE, dlg.findViewById(R.id.imgicon).getVisibility());
		assertEquals(View.GONE, dlg.findViewById(R.id.dialogLoginTitleTextView).getVisibility());
	}

	@Test
	public void defaultDialogReadsHtmlAndHidesBlankButtons() {
		// A cancel text of only spaces hides its button just as null does, and "<br/>" in the
		// message becomes a line break; an empty message hides the text view.
		AlertDialog dlg = Utils.createDefAlertDialog(activity, "第一行<br/>第二行", "确定", "  ",
				null, null);
		assertEquals("第一行\n第二行", text(dlg, R.id.text));
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.button_yes).getVisibility());
		assertEquals(View.GONE, dlg.findViewById(R.id.button_no).getVisibility());
		assertEquals(View.GONE, dlg.findViewById(R.id.editText).getVisibility());

		dlg = Utils.createDefAlertDialog(activity, "", "确定", "取消", null, null);
		assertEquals(View.GONE, dlg.findViewById(R.id.text).getVisibility());
	}

	@Test
	public void dialogWithEditTextShowsTheText() {
		Dialog dlg = Utils.createAlertDialogWithEdt(activity, "请输入", "确定", "取消", null, null,
				"原来的");
		assertTrue(dlg.isShowing());
		EditText edit = (EditText) dlg.findViewById(R.id.editText);
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals("原来的", edit.getText().toString());
		assertEquals("请输入", text(dlg, R.id.text));
	}

	@Test
	public void callDialogCallsTheNumberOrSaysThereIsNone() {
		// Trace of three cases: yes with a number closes the dialog and starts ACTION_CALL with a
		// tel: address; yes with an empty number shows the no-number toast and starts nothing; no
		// closes the dialog and starts nothing.
		Utils.showCallDlg("4008001234", activity);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.utils_call_msg) + "4008001234", text(dlg, R.id.text));
		dlg.findViewById(R.id.button_yes).performClick();
		assertFalse(dlg.isShowing());
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008001234", call.getDataString());

		Utils.showCallDlg("", activity);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();
		assertEquals(activity.getString(R.string.utils_nonum), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		Utils.showCallDlg("4008001234", activity);
		dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.button_no).performClick();
		assertFalse(dlg.isShowing());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void fillWithFacesShowsAtMostMaxAndCountsAll() {
		LinearLayout row = new LinearLayout(activity);
		// Three addresses with a maximum of two give two child views and a return of 3; a null
		// list returns 0 and leaves the row with no children, removing the two added before.
		ArrayList<String> urls = new ArrayList<String>(Arrays.asList("", "", ""));
		assertEquals(3, Utils.fillWithFaces(row, urls, 2, 4));
		assertEquals(2, row.getChildCount());
		assertEquals(0, Utils.fillWithFaces(row, null, 2, 4));
		assertEquals(0, row.getChildCount());
	}

	@Test
	public void mkDirMakesTheFolderOnce() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String path = Utils.mkDir(activity, "pics");
		assertTrue(new File(path).isDirectory());
		// A second call for the same folder must return the same path and not fail because the
		// folder exists.
		assertTrue(path, path.endsWith("/com.telrili/pics"));
		assertEquals(new File(path).getPath(), new File(Utils.mkDir(activity, "pics")).getPath());
	}

	@Test
	public void deviceWithoutMobileRadioStillGetsTheAppDetails() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The mobile network info is removed, and versionName and channel are cleared first, so
		// the values read afterwards can only have been set by getNumFromTel.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		Utils.versionName = "";
		Utils.channel = "";
		Utils.getNumFromTel();
		assertEquals("1.0", Utils.versionName);
		assertEquals("10001", Utils.channel);
	}

	@Test
	public void urlHelpersKeepTheWholeAddressAndText() {
		// getCMWAPHost is expected to split a URL into a proxy base and the original host, keeping
		// the host whole.
		assertArrayEquals(new String[] { "http://10.0.0.172/", "api.portal.example" },
				Utils.getCMWAPHost("http://api.portal.example"));
		// The space must become "+", and the character written as a surrogate pair must come out
		// as one four-byte UTF-8 sequence.
		assertEquals("%E5%BE%AE+%F0%9F%98%80", Utils.Utf8URLencode("微 \uD83D\uDE00"));
	}

	@Test
	public void pictureDownloadSavesNothingOnAServerError() throws Exception {
		File data = Host.shopData();
		ShopServer shop = ShopServer.start(data);
		try {
			File pic = new File(activity.getCacheDir(), "pic.png");
			try {
				// The server answers an error for a missing picture; loadImageFromUrl must throw
				// IOException and leave no file behind.
				Utils.loadImageFromUrl("http://m.qy.shopserver.example/pics/none.png", pic.getPath());
				fail("an error page was saved as the picture");
			} catch (IOException expected) {
				assertFalse(pic.exists());
			}
			Utils.loadImageFromUrl("http://m.qy.shopserver.example/pics/1.png", pic.getPath());
			assertEquals(new File(data, "pics/1.png").length(), pic.length());
		} finally {
			shop.stop();
		}
	}

	@Test
	public void signatureReadClosesTheArchive() throws Exception {
		// toRealPath resolves links so the path can be compared with the targets of the entries in
		// /proc/self/fd.
		Path apk = new File(Host.shopData(), "apk/app.apk").toPath().toRealPath();
		assertEquals("", Utils.getAppSecurityNum(apk.toString()));
		// Every descriptor still open in this process is checked not to point at the package file;
		// one closed between listing and reading throws IOException and is skipped.
		try (var fds = Files.list(Paths.get("/proc/self/fd"))) {
			for (Path fd : (Iterable<Path>) fds::iterator) {
				try {
					assertFalse(apk.equals(Files.readSymbolicLink(fd)));
				} catch (IOException closedMeanwhile) {
					// another thread's file
				}
			}
		}
	}
}
