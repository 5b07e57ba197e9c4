/*
 * Static helpers for an Android app: conditional logging, bitmap scaling and encoding, network
 * checks, JSON field readers, HTML text setup, custom dialogs, file and HTTP I/O, and URL
 * encoding. Helpers that take no Context reach the application through
 * DHotelApplication.getContext(). getNumFromTel fills the public static device and package fields
 * and caches most of them in the "DHotel" preferences, so later calls reuse the stored values.
 * Those fields keep their "" defaults until it runs. showCallDlg keeps its dialog in a private
 * static field that its listeners read, so each call replaces the dialog from the call before.
 */
package com.weldelio.web.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.web.R;
import com.weldelio.web.DHotelApplication;
import com.weldelio.web.view.SmartImageView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * Logging switch. While it is false, the four log wrappers below do nothing and isDev reports
	 * false.
	 */
	public static final boolean testTag = false;
	public static int taskId = 0;
	/**
	 * Cached display density. A value of zero or below means it has not been read yet, and
	 * getScaledSize fills it on first use.
	 */
	private static float density = -1;
	public static AlertDialog.Builder builder = null;
	public static AlertDialog al = null;
	public static void Log(String tag, String string) {
		if (testTag)
			Log.e(tag, string);
	}
	public static void Loge(String tag, String messageString, Throwable tr) {
		if (testTag)
			Log.e(tag, messageString, tr);
	}
	public static void Logw(String tag, String messageString) {
		if (testTag)
			Log.w(tag, messageString);
	}
	public static void Logd(String tag, String msg) {
		if (testTag)
			Log.d(tag, msg);
	}
	public static boolean isDev() {
		return testTag;
	}
	
	/**
	 * Scales x and y by separate factors, so the aspect ratio is not kept: a 200x100 bitmap asked
	 * for 100x100 gets factors 0.5 and 1.0. The source bitmap is left as it is and a new one is
	 * returned.
	 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {  
		// 获取这个图片的宽和高  
		float width = bgimage.getWidth();  
		float height = bgimage.getHeight();  
		// 创建操作图片用的matrix对象  
		Matrix matrix = new Matrix();  
		// 计算宽高缩放率  
		float scaleWidth = ((float) newWidth) / width;  
		float scaleHeight = ((float) newHeight) / height;  
		// 缩放图片动作  
		matrix.postScale(scaleWidth, scaleHeight);  
		// The final true asks for filtered sampling of the scaled pixels, which gives smoother
		// results than nearest-neighbour.
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width, (int) height, matrix, true);  
		return bitmap;  
	}  

	/**
	 * Convert bitmap to byte array
	 * 
	 * @param bmp
	 * @param needRecycle
	 * @return byte[] result
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the encoder ignores the quality value 100. The bitmap is recycled
		// only after compress has finished reading its pixels.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output); 

		if (needRecycle)
			bmp.recycle();	

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 检测网络是否可用
	 * @param context 应用程序上下文对象
	 * @return 如果当前的网络可用，返回<b>true</b>
	 */
	public static boolean isNetWork(Context context) {
		// Returns true as soon as any network from getAllNetworkInfo is CONNECTED. A missing
		// service or a null array gives false.
		ConnectivityManager mConnectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (mConnectivity != null) {
			NetworkInfo[] info = mConnectivity.getAllNetworkInfo();

			if (info != null) {
				for (NetworkInfo i : info) {
					if (i.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * calculate the base byte value count
	 * @param target the need to calculate byte array
	 * */
	public static byte[] byteCountDigest(byte[] target) {
		// One slot for each possible byte value. Each count is kept in a byte, so a slot holds the
		// count modulo 256 as a signed byte.
		byte[] temp = new byte[256];

		for (int i = 0; i < target.length; i++) {
			// Subtracting (byte)0x80, which is -128, shifts a signed byte into 0..255: -128 goes
			// to slot 0, 0 to slot 128 and 127 to slot 255.
			int random = target[i] - (byte) 0x80;
			temp[random] = (byte) (temp[random] + 1);
		}

		return temp;
	}

	/**
	 * Runs action on a new thread the first time key is missing from the "FirstRun" preferences.
	 * The flag is written only after action returns. So an action that throws runs again next
	 * time, and two calls that both start before the write may both run it.
	 */
	public static void runOnlyOnce(final String key, final Runnable action) {
		Runnable runnable = new Runnable() {
			public void run() {
				boolean firstRun = DHotelApplication.getContext()
						.getSharedPreferences("FirstRun", Context.MODE_PRIVATE).getBoolean(key, true);

				if (firstRun) {
					action.run();	
					DHotelApplication.getContext().getSharedPreferences("FirstRun", Context.MODE_PRIVATE).edit()
							.putBoolean(key, false).commit();
				}
			}
		};

		new Thread(runnable).start();
	}

	public static boolean isNumeric(String str) {
		// The pattern allows zero digits, so an empty string counts as numeric. Only ASCII 0-9
		// match, so signs and decimal points fail, and null throws.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * URLSpan that still opens its link when tapped but draws it with no underline.
	 */
	private static class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override public void updateDrawState(TextPaint ds) {
			// super sets the link colour and underline first, and turning the underline off
			// afterwards keeps the colour.
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}

	public static void setHtmlText(TextView textView, String content) {
		setHtmlText(textView, content, false);
	}

	/**
	 * Every link in the parsed HTML loses its underline whatever the flag says. hasNoUnderLine
	 * only decides whether links become clickable. It is a Boolean that gets unboxed, so it must
	 * not be null.
	 */
	public static void setHtmlText(TextView textView, String content,
			Boolean hasNoUnderLine) {
		Spanned spanned = Html.fromHtml(content);
		SpannableString spannableString = new SpannableString(spanned);
		int strLength = spannableString.length();
		URLSpan[] ss = spannableString.getSpans(0, strLength, URLSpan.class); 
		for(URLSpan urlSpan : ss){

			// The span's range is read before the span is removed, because getSpanStart and
			// getSpanEnd return -1 for a span that is no longer attached.
			int start = spannableString.getSpanStart(urlSpan);
			int end = spannableString.getSpanEnd(urlSpan);
			spannableString.removeSpan(urlSpan);
			String url = urlSpan.getURL();   
			URLSpanNoUnderline myURLSpan = new URLSpanNoUnderline(url);
			spannableString.setSpan(myURLSpan, start, end, 0);
		}
		//去掉Spannablestring中的url的标志 . 
		textView.setText(spannableString, TextView.BufferType.SPANNABLE);
		// LinkMovementMethod is what makes URLSpans respond to taps. Without it the links are only
		// drawn.
		if(!hasNoUnderLine){
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	public static String getClassName(final Object object) {
		if (object == null) {
			return "Null";
		} else {
			// Keeps the text after the last dot: "java.lang.String" gives "String", and a nested
			// class keeps its outer name, as in "Utils$URLSpanNoUnderline".
			String[] lines = object.getClass().getName().split( "\\."); 

			return lines[lines.length - 1]; 
		}
	}

	/**
	 * Returns left unless it is null. The result is an Object, so callers must cast it.
	 */
	public static Object or(final Object left, final Object right) {
		return left != null ? left : right;
	}

	public static String getDeviceId() {
		String androidId = Settings.Secure.getString(DHotelApplication.getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Joins the build's product name and ANDROID_ID with an underscore. Returns null if either
		// one is missing.
		if (Build.PRODUCT != null && androidId != null) {
			return Build.PRODUCT + "_" + androidId;
		} else {
			return null;
		}
	}

	public static int getScaledSize(final int dpSize) {
		if (Utils.density <= 0) {
			Utils.density = DHotelApplication.getContext().getResources().getDisplayMetrics().density;
		}

		// Converts dp to px and truncates the result: at density 2.0, 24 dp gives 48 px, and at
		// 1.5, 25 dp gives 37.
		return (int) (Utils.density * dpSize);
	}

	/**
	 * Replaces the group's children with up to maxCnt images, each 26 dp square with 2 dp padding
	 * and a right margin of paddingDpSize. The return is the full list size, not the number shown:
	 * five URLs with maxCnt 3 add three views and return 5. A null list only clears the group and
	 * returns 0.
	 */
	public static int fillWithFaces(final ViewGroup view, final ArrayList<String> pictureURLs, final int maxCnt, final int paddingDpSize) {
		view.removeAllViews();

		if (pictureURLs != null) {
			float density = view.getContext().getResources().getDisplayMetrics().density;
			int padding = (int) (2 * density);

			final int width = (int) (26 * density);
			// A single LayoutParams instance is shared by every child added in the loop.
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
			lp.setMargins(0, 0, (int) (paddingDpSize * density), 0);

			for (int i = 0, cnt = Math.min(pictureURLs.size(), maxCnt); i < cnt; i++) {
				final String url = pictureURLs.get(i);
				SmartImageView mImage = new SmartImageView(view.getContext());

				mImage.setImageUrl(url, R.drawable.def_icon, null);
				mImage.setBackgroundColor(0xFFCFD8EA);
				mImage.setPadding(padding, padding, padding, padding);
				view.addView(mImage, lp);
			}

			return pictureURLs.size();
		} else {
			return 0;
		}
	}

	/**
	 * The app's default preferences, which are separate from the "DHotel" and "FirstRun" files
	 * used elsewhere here.
	 */
	public static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(DHotelApplication.getContext());
	}

	/**
	 * Returns -1 when the package lookup fails.
	 */
	public static int getVersionCode() {
		try {
			String packageName = DHotelApplication.getContext().getApplicationInfo().packageName;
			return DHotelApplication.getSafePackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * True when time lies more than maxMin minutes in the past. For example, maxMin 5 gives a
	 * 300000 ms limit, so a time 301 seconds old counts as older. A time in the future gives a
	 * negative difference and false.
	 */
	public static boolean olderThanXMinutes(Time time, double maxMin) {
		Time now = new Time();
		now.setToNow();

		long nowMillis = now.toMillis(true);
		long compare = time.toMillis(true);

		double diff = nowMillis - compare;
		double maxMillis = maxMin * 60 * 1000;

		return diff > maxMillis;
	}

	public static Bitmap loadContactPhoto(long contactId) {
		return loadContactPhoto(DHotelApplication.getContext().getContentResolver(),
				contactId);
	}

	/**
	 * Returns null when the contact has no photo. The stream is closed once decoded.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long contactId) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);

		if (input == null) {
			return null;
		}

		try {
			// decodeStream returns null for data it cannot decode, and the finally block closes
			// the stream in both cases.
			return BitmapFactory.decodeStream(input);
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null array gives an empty list. Each element is stored through toString, so numbers become
	 * their text and JSON null becomes "null".
	 */
	public static ArrayList<String> toArrayList(final JSONArray jsonArray) throws JSONException {
		ArrayList<String> list = new ArrayList<String>();

		if (jsonArray != null) {
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				list.add(jsonArray.get(i).toString());
			}
		}
		return list;
	}

	/**
	 * A missing key, or a value getString cannot read, gives null. getString also turns numbers
	 * and booleans into text.
	 */
	public static String getJsonString(final JSONObject jsonObj, final String groupName) {
		String result = null;

		if (jsonObj.has(groupName)) {
			try {
				result = jsonObj.getString(groupName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * A missing or unreadable value gives false. getBoolean also accepts the strings "true" and
	 * "false".
	 */
	public static boolean getJsonBoolean(final JSONObject jsonObj, final String groupName) {
		boolean result = false;

		if (jsonObj.has(groupName)) {
			try {
				result = jsonObj.getBoolean(groupName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * A missing or unreadable value gives 0. getInt also accepts numeric strings and truncates
	 * doubles.
	 */
	public static int getJsonInt(final JSONObject jsonObj, final String groupName) {
		int result = 0;

		if (jsonObj.has(groupName)) {
			try {
				result = jsonObj.getInt(groupName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * Device and package details filled by getNumFromTel. They stay "" until it has run, and the
	 * fields it reads from the system may become null.
	 */
	public static String imei = "", imsi = "", cpuid = "", uid = "", simNum = "",
			telNum = "", network_type = "", cversion = "", versionName = "", channel = "",
			unpackid = "", time = "", device = "", platform = "", model = "", manufacturer = "", cpu = "",
			version_sdk = "", version_release = "", packagename = "", root = "", 
			network_operator = "", sim_operator = "", operator = "", screen = "", mac = "",appname="",signature="";

	/**
	 * Holds the "DHotel" preferences once getNumFromTel has run.
	 */
	static SharedPreferences mPreferences = null;
	/**
	 * Each identifier is taken from the "DHotel" preferences when it is stored and non-empty.
	 * Otherwise it is read from the system and queued for saving, and all queued values are
	 * committed together after cpuid is handled. The network, version, channel, MAC, app name and
	 * signature fields are read again on every call. Any exception ends the method at that point:
	 * later steps do not run, and a failure before the commit loses the queued edits.
	 */
	public static synchronized void getNumFromTel() {

		try {

			Context context = DHotelApplication.getContext();
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			mPreferences = context.getSharedPreferences("DHotel", 
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = mPreferences.edit();

			uid = mPreferences.getString("uid", "");
			if (uid == null || uid.equals("")) {
				Random ran = new Random();
				ran.setSeed(System.currentTimeMillis());
				// nextInt(10000000) gives 0..9999999. Adding 10000000 makes an eight-digit number,
				// and cutting its leading 1 leaves seven zero-padded digits: 42 gives "0000042".
				// The current milliseconds are then appended.
				uid = String.valueOf((Math.abs(ran.nextInt(10000000)) + 10000000))
						.substring(1) + String.valueOf(System.currentTimeMillis());
				edit.putString("uid", uid);
			}
			imei = mPreferences.getString("imei", "");
			if (imei == null || imei.equals("")) {
				imei = telephonyManager.getDeviceId();
				edit.putString("imei", imei);
			}
			imsi = mPreferences.getString("imsi", "");
			if (imsi == null || imsi.equals("")) {
				imsi = telephonyManager.getSubscriberId();
				edit.putString("imsi", imsi);
			}

			simNum = mPreferences.getString("simnum", "");
			if (simNum == null || simNum.equals("")) {
				simNum = telephonyManager.getSimSerialNumber();
				edit.putString("simnum", simNum);
			}

			telNum = mPreferences.getString("telnum", "");
			if (telNum == null || telNum.equals("")) {
				telNum = telephonyManager.getLine1Number();
				edit.putString("telnum", telNum);
			}

			operator = mPreferences.getString("operator", "");
			if (operator == null || operator.equals("")) {
				String ope = telephonyManager.getSimOperator();
				if (ope != null) {
					// The listed SIM operator codes pick their own string resource, and any other
					// non-null code gets utils_weizhi. A null code leaves operator empty, and that
					// empty value is saved.
					if (ope.equals("46000") || ope.equals("46002")) {
						operator = DHotelApplication.getContext().getString(R.string.utils_01);
					} else if (ope.equals("46001")) {
						operator = DHotelApplication.getContext().getString(R.string.utils_02);
					} else if (ope.equals("46003")) {
						operator = DHotelApplication.getContext().getString(R.string.utils_03);
					} else {
						operator = DHotelApplication.getContext().getString(R.string.utils_weizhi);
					}
				}
				edit.putString("operator", operator);
			}

			device = mPreferences.getString("device", "");
			if (device == null || device.equals("")) {
				// The ro.* build properties are read through SystemProperties.get and cached under
				// their own keys.
				device = SystemProperties.get("ro.product.device");
				edit.putString("device", device);
			}

			cpu = mPreferences.getString("cpu", "");
			if (cpu == null || cpu.equals("")) {
				cpu = SystemProperties.get("ro.product.cpu.abi");
				edit.putString("cpu", cpu);
			}

			platform = mPreferences.getString("plf", "");
			if (platform == null || platform.equals("")) {
				platform = SystemProperties.get("ro.board.platform");
				edit.putString("plf", platform);
			}

			model = mPreferences.getString("model", "");
			if (model == null || model.equals("")) {
				model = SystemProperties.get("ro.product.model");
				edit.putString("model", model);
			}

			manufacturer = mPreferences.getString("manufacturer", "");
			if (manufacturer == null || manufacturer.equals("")) {
				manufacturer = SystemProperties.get("ro.product.manufacturer");
				edit.putString("manufacturer", manufacturer);
			}
			version_sdk = mPreferences.getString("version_sdk", "");
			if (version_sdk == null || version_sdk.equals("")) {
				version_sdk = SystemProperties.get("ro.build.version.sdk");
				edit.putString("version_sdk", version_sdk);
			}
			version_release = mPreferences.getString("version_release", "");
			if (version_release == null || version_release.equals("")) {
				version_release = SystemProperties.get("ro.build.version.release");
				edit.putString("version_release", version_release);
			}

			cpuid = mPreferences.getString("cpuid", "");
			if (cpuid == null || cpuid.equals("")) {
				FileReader fr = new FileReader("/proc/cpuinfo");
				BufferedReader br = new BufferedReader(fr);
				String text = "";
				try {
					while ((text = br.readLine()) != null) {
						// Takes the text after ": " on the first line that starts with "Serial".
						// If there is no such line, cpuid stays empty.
						if (text.startsWith("Serial")) {
							String[] value = text.split(": ");
							cpuid = value[1].trim();
							break;
						}
					}
				} finally {
					br.close();
				}
				// Blank results and the fixed serial shown here are saved as empty, so each later
				// call reads /proc/cpuinfo again.
				if (cpuid == null || cpuid.trim().equals("") || cpuid.equals("0000000000000000")) {
					cpuid = "";
				}
				edit.putString("cpuid", cpuid);
			}
			edit.commit();

			ConnectivityManager conManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info_mobile = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo info_wifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// Wi-Fi is checked last, so when both networks are up network_type becomes "wifi".
			// When neither is up, it keeps its earlier value.
			if (info_mobile != null && (info_mobile.getState() == NetworkInfo.State.CONNECTED
					|| info_mobile.getState() == NetworkInfo.State.CONNECTING)) {
				network_type = info_mobile.getExtraInfo();
			}
			if (info_wifi != null && (info_wifi.getState() == NetworkInfo.State.CONNECTED
					|| info_wifi.getState() == NetworkInfo.State.CONNECTING)) {
				network_type = "wifi";
			}

			packagename = context.getApplicationContext().getPackageName();
			cversion = new StringBuilder().append(context.getPackageManager().getPackageInfo(
					packagename, PackageManager.GET_CONFIGURATIONS).versionCode).toString();
			versionName = context.getPackageManager().getPackageInfo(packagename,
					PackageManager.GET_CONFIGURATIONS).versionName;
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packagename,
					PackageManager.GET_META_DATA);

			// metaData is null when the manifest declares none; the getInt call below then throws
			// and the remaining fields are skipped. getInt returns 0 for a missing key, which
			// gives "0".
			Bundle bundle = appInfo.metaData;

			channel = new StringBuilder().append(bundle.getInt("CHANNEL_ID")).toString();
			unpackid = new StringBuilder().append(bundle.getInt("UNPACK_ID")).toString();

			WifiManager macinfo = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = macinfo.getConnectionInfo();
			mac = info.getMacAddress();
			appname = context.getString(R.string.app_name);
			signature=getSecurityNum(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Returns "" when the package lookup fails or no signed entry is found.
	 */
	public static String  getSecurityNum(Context context){
		PackageManager phm = context.getPackageManager();
		PackageInfo pi;
		String securityNum = "";
		try {
			pi = phm.getPackageInfo(context.getPackageName(), 0);
			securityNum = getAppSecurityNum(pi.applicationInfo.sourceDir);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return securityNum;
	}

	/**
	 * @Description 获取应用的签名的类库。
	 * @param applicationPath
	 * 应用对应的安装路径
	 * @return
	 */
	public static String getAppSecurityNum(String applicationPath) {

		// Opens the installed APK as a verifying JarFile and returns, in hex, the serial number of
		// the first signer certificate on the first entry that has one. Entries with no
		// certificates are skipped. Any error, or finding no signed entry, gives "".
		File file = new File(applicationPath);
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(file, true);
			Enumeration<JarEntry> entrys = jarFile.entries();
			while (entrys.hasMoreElements()) {
				JarEntry jarEntry = entrys.nextElement();

				InputStream is = null;
				byte[] readBuffer = new byte[8192];
				try {
					is = jarFile.getInputStream(jarEntry);
					// A JarEntry's certificates become available only after its stream has been
					// read to the end, so the bytes are read and thrown away.
					while (is.read(readBuffer, 0, readBuffer.length) != -1) {

					}
				} catch (Exception e) {

					throw e;
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {

							e.printStackTrace();
							return "";
						}
					}
				}
				Certificate[] certs = jarEntry.getCertificates();
				if (certs == null) {
					continue;
				}
				// Only the first certificate in the array is used. BigInteger.toString(16) gives
				// lowercase hex with no leading zeros.
				Certificate cert = certs[0];

				X509Certificate x509Cert = (X509Certificate) cert;
				return x509Cert.getSerialNumber().toString(16);
			}
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";

	}

	public static String[] getCMWAPHost(String url) {

		if (url == null)
			return null;
		String[] loc = new String[2];
		String urltemp = url.substring(url.indexOf("http://") + 7);
		if (urltemp.indexOf("/") < 0) {
			urltemp += "/";
		}
		int index = urltemp.indexOf("/");
		loc[0] = "http://"+"10.0.0.172"+ "/" + urltemp.substring(index + 1);
		loc[1] = urltemp.substring(0, index);
		return loc;

	}

	/**
	 * Builds a timestamp in the pattern yyyyMMdd_HHmmss in the default time zone, with append
	 * added after it when not null.
	 */
	public static String genFileNameByTime(String append) {

		SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat(
				"yyyyMMdd_HHmmss");
		String str = localSimpleDateFormat.format(new Date());

		if (append != null) {
			str += append;
		}

		return str;
	}

	/**
	 * Returns the directory path when it already exists. When exists reports it missing, mkdirs
	 * creates it. A failed mkdirs, or an ExternalStorageException, ends in an IOException.
	 */
	public static String mkDir(Context context, String dir) throws IOException {
		String destPath;
		try {
			destPath = exists(context, dir);
			return destPath;
		} catch (FileException e) {
			if (e.file.mkdirs()) {
				destPath = e.file.getAbsolutePath();
				return destPath;
			}
		} catch (ExternalStorageException e) {
			// fallthrough
		}
		throw new IOException(context.getString(R.string.utils_no_makedir));
	}

	/**
	 * Builds "<root>/<first 11 characters of the package name>/<dir>" and returns it only if that
	 * path exists. Otherwise it throws FileException carrying the File. The root is external
	 * storage when it is mounted, and empty otherwise, which gives a path starting at "/". A
	 * package name shorter than 11 characters throws StringIndexOutOfBoundsException.
	 */
	public static String exists(final Context context, String dir)
			throws FileException, ExternalStorageException {
		String destPath;
		String state = null;
		if (Environment.MEDIA_MOUNTED.equals(state = Environment
				.getExternalStorageState())) {
			String sdcardPath = Environment.getExternalStorageDirectory()
					.getPath();
			StringBuilder sb = new StringBuilder();
			sb.append(sdcardPath).append("/")
			.append(context.getPackageName().substring(0, 11))
			.append("/");
			if (dir != null) {
				sb.append(dir);
			}
			File file = new File(sb.toString());
			if (!file.exists()) {
				throw new FileException(file, context.getString(R.string.utils_nofile));
			} else {
				destPath = sb.toString();
			}
		} else {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				throw new ExternalStorageException(context.getString(R.string.utils_nosd));
			} else {
				String apppath = "";
				StringBuilder sb = new StringBuilder();
				sb.append(apppath).append("/")
				.append(context.getPackageName().substring(0, 11))
				.append("/");
				if (dir != null) {
					sb.append(dir);
				}
				File file = new File(sb.toString());
				if (!file.exists()) {
					throw new FileException(file, context.getString(R.string.utils_nofile));
				} else {
					destPath = sb.toString();
				}
			}
		}
		return destPath;
	}

	/**
	 * True only when there is an active network and it reports itself available.
	 */
	public static boolean checkNetWorkStatus(Context ctx) {
		boolean result = false;
		// get the network info
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null) {
			result = cm.getActiveNetworkInfo().isAvailable();
		}
		return result;
	}

	/**
	 * Installed here means the package has a launch intent that resolves to at least one activity.
	 * A package with no launcher activity reports false.
	 */
	public static boolean isInstalled(String packageName) {
		ThreadSafePackageManager pm = DHotelApplication.getSafePackageManager();
		Intent intent = pm.getLaunchIntentForPackage(packageName);
		return intent != null && pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	public static Intent getVideoFileIntent( final String param ){
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("oneshot", 0);
		intent.putExtra("configchange", 0);
		Uri uri = Uri.fromFile(new File(param));
		intent.setDataAndType(uri, "video/*");
		return intent;
	}

	/**
	 * Saves the response body to picPath. A status other than 200, or no entity, throws an
	 * IOException before anything is saved.
	 */
	public static String loadImageFromUrl(String url,String picPath) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(url);
		HttpResponse r = client.execute(getRequest);
		int statusCode = r.getStatusLine().getStatusCode();
		if (statusCode != 200) {
			Log.e("PicShow", "Request URL failed, error code =" + statusCode);
			throw new IOException("Request URL failed, error code =" + statusCode);
		}

		HttpEntity entity = r.getEntity();
		if (entity == null) {
			Log.e("PicShow", "HttpEntity is null");
			throw new IOException("HttpEntity is null");
		}

		// The body is streamed to the file in 1 KB chunks. The finally block flushes and closes
		// the file before closing the network stream, and a failed write leaves a partial file.
		BufferedOutputStream baos = null;
		InputStream is = null;
		byte[] buf = new byte[1024];
		int readBytes = 0;
		try {
			baos = new BufferedOutputStream(new FileOutputStream(
					picPath));
			is  = entity.getContent();
			while ((readBytes = is.read(buf)) != -1) {
				baos.write(buf, 0, readBytes);
			}
		}finally {
			if (baos != null) {
				baos.flush();
				baos.close();
			}
			if(is!=null){
				is.close();
			}
		}

		return picPath;
	}

	/**
	 * 显示带标题的提示框
	 * @param context
	 * @param title
	 * @param info
	 * @param btn1name
	 * @param btn2name
	 * @param onLeftBtnClicked
	 * @param onRightBtnClicked
	 * @param img
	 * @return
	 */
	public static AlertDialog createAlertDialogWithTitle(Context context, CharSequence title,
			CharSequence info, CharSequence btn1name, CharSequence btn2name,
			android.view.View.OnClickListener onLeftBtnClicked,
			android.view.View.OnClickListener onRightBtnClicked, int img) {
		// The dialog is shown before setContentView, so the custom layout replaces the content
		// AlertDialog installs when shown. An img of -1 hides the icon, and a null title or button
		// name hides that view. info fills both exitDlauncher and text.
		AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.show();
		dlg.setContentView(R.layout.layout_alertdialog);
		ImageView icon = (ImageView) dlg.findViewById(R.id.imgicon);
		TextView msgalert = (TextView) dlg.findViewById(R.id.dialogLoginTitleTextView);
		TextView exitMsg = (TextView) dlg.findViewById(R.id.exitDlauncher);
		exitMsg.setText(info);
		TextView alert = (TextView) dlg.findViewById(R.id.text);
		ImageView lineImg2 = (ImageView) dlg.findViewById(R.id.image2);
		Button btnYes = (Button) dlg.findViewById(R.id.button_yes);
		Button btnCancel = (Button) dlg.findViewById(R.id.button_no);
		if (img != -1) {
			icon.setVisibility(View.VISIBLE);
			icon.setBackgroundResource(img);
		} else {
			icon.setVisibility(View.GONE);
		}
		if (title != null) {
			msgalert.setVisibility(View.VISIBLE);
			msgalert.setText(title);
		} else {
			msgalert.setVisibility(View.GONE);
		}
		if (btn1name != null) {
			btnYes.setVisibility(View.VISIBLE);
			btnYes.setText(btn1name);
		} else {
			btnYes.setVisibility(View.GONE);
		}
		if (btn2name != null) {
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setText(btn2name);
		} else {
			btnCancel.setVisibility(View.GONE);
		}
		lineImg2.setVisibility(View.VISIBLE);
		alert.setText(info);
		alert.setGravity(Gravity.LEFT);
		btnYes.setOnClickListener(onLeftBtnClicked);
		btnCancel.setOnClickListener(onRightBtnClicked);

		return dlg;
	}
	/**
	 * 只显示文字型的提示框
	 * @param context
	 * @param info
	 * @param btn1name
	 * @param btn2name
	 * @param onLeftBtnClicked
	 * @param onRightBtnClicked
	 * @return
	 */
	public static AlertDialog createDefAlertDialog(Context context,
			CharSequence info, CharSequence btn1name, CharSequence btn2name,
			android.view.View.OnClickListener onLeftBtnClicked,
			android.view.View.OnClickListener onRightBtnClicked) {
		// A null or blank button name hides that button. info is parsed as HTML and must not be
		// null. The hide check compares against a String, so only an empty String info hides the
		// text view.
		AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.show();
		dlg.setContentView(R.layout.layout_alertdialog_2);
		TextView alert = (TextView) dlg.findViewById(R.id.text);
		Button btnYes = (Button) dlg.findViewById(R.id.button_yes);
		Button btnCancel = (Button) dlg.findViewById(R.id.button_no);
		if(btn1name!=null&&!"".equals(btn1name.toString().trim())){
			btnYes.setVisibility(View.VISIBLE);
			btnYes.setText(btn1name);
		}else{
			btnYes.setVisibility(View.GONE);
		}

		if(btn2name!=null&&!"".equals(btn2name.toString().trim())){
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setText(btn2name);
		}else{
			btnCancel.setVisibility(View.GONE);
		}

		alert.setText(Html.fromHtml(info.toString()));
		alert.setGravity(Gravity.LEFT);
		if("".equals(info)){
			alert.setVisibility(View.GONE);
		}
		btnYes.setOnClickListener(onLeftBtnClicked);
		btnCancel.setOnClickListener(onRightBtnClicked);
		return dlg;
	}

	public static Dialog createAlertDialogWithEdt(Context context,
			CharSequence info, CharSequence btn1name, CharSequence btn2name,
			android.view.View.OnClickListener onLeftBtnClicked,
			android.view.View.OnClickListener onRightBtnClicked,String text) {
		// Unlike the AlertDialog helpers, this plain Dialog gets its layout before show. The
		// layout's editText is made visible and prefilled with text, and callers read it back
		// through the returned dialog.
		Dialog dlg = new Dialog(context,R.style.CustomDialog);
		dlg.setContentView(R.layout.layout_alertdialog_2);
		dlg.show();
		TextView alert = (TextView) dlg.findViewById(R.id.text);
		Button btnYes = (Button) dlg.findViewById(R.id.button_yes);
		Button btnCancel = (Button) dlg.findViewById(R.id.button_no);
		EditText editText=(EditText) dlg.findViewById(R.id.editText);
		editText.setVisibility(View.VISIBLE);
		if(btn1name!=null&&!"".equals(btn1name.toString().trim())){
			btnYes.setVisibility(View.VISIBLE);
			btnYes.setText(btn1name);
		}else{
			btnYes.setVisibility(View.GONE);
		}

		if(btn2name!=null&&!"".equals(btn2name.toString().trim())){
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setText(btn2name);
		}else{
			btnCancel.setVisibility(View.GONE);
		}

		editText.setText(text);
		alert.setText(Html.fromHtml(info.toString()));
		alert.setGravity(Gravity.LEFT);
		if("".equals(info)){
			alert.setVisibility(View.GONE);
		}
		btnYes.setOnClickListener(onLeftBtnClicked);
		btnCancel.setOnClickListener(onRightBtnClicked);
		return dlg;
	}

	/**
	 * The dialog from the latest showCallDlg call. Its listeners dismiss whatever this field holds
	 * when they run.
	 */
	private static AlertDialog ad=null;
	/**
	 * 拨打电话
	 * @param phoneNum
	 * @param ctx
	 */
	public static void showCallDlg(final String phoneNum, final Context ctx) {
		CharSequence cs3 = ctx.getString(R.string.utils_call);
		CharSequence cs4 = ctx.getString(R.string.xml_cancel);
		CharSequence cs2 = ctx.getString(R.string.utils_call_msg)+phoneNum;
		ad = Utils.createDefAlertDialog(ctx, cs2, cs3, cs4,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ad.dismiss();
						if(phoneNum!=null&&!phoneNum.equals("")){
							Intent intent = new Intent(Intent.ACTION_CALL, Uri
									.parse("tel:" + phoneNum));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							ctx.startActivity(intent);
						}else{
							Toast.makeText(ctx, R.string.utils_nonum, Toast.LENGTH_SHORT).show();
						}

					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ad.dismiss();
					}
				});
		ad.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					ad.dismiss();
				}
				return false;
			}
		});
	}

	public static void sendSms(String content,String number)
	{
		// Sends through the default SmsManager with no sent or delivery callbacks. sendTextMessage
		// expects the text to fit in one message.
		SmsManager smsManager = SmsManager.getDefault();

		smsManager.sendTextMessage(number, null, content, null, null);
	}

	/**
	 * Unlike the rest of the class, this is an instance method. It gives two decimals and at least
	 * one integer digit, so 1.5 gives "1.50" and 0.004 gives "0.00".
	 */
	public String doubleToFormat(final double f){
		DecimalFormat df = new DecimalFormat("0.00");
		String dst = df.format(f);
		return dst;
	}
	/**
	 * @param    delay  add how many minutes
	 * @return there how many minutes from now
	 * 
	 * */
	public static String getDate(int delay){
		// delay is in minutes and may be negative. The result uses the default time zone and drops
		// seconds.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, delay);
		Date date = calendar.getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String dtime = dateFormat.format(date);
		Log("food", "dtime = " + dtime);
		return dtime;
	}
	//date的格式为 yyyy-MM-dd HH:mm 如2013-06-20 21:30
	public static long getTime(String date){
		// Returns epoch milliseconds in the default time zone. A string that cannot be parsed
		// gives 0.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		long time = 0;
		try {
			time = dateFormat.parse(date).getTime();
			Log("food", "data = " + date + " time = " + time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Creates the file if needed and overwrites it with con in UTF-8. Errors are printed and
	 * swallowed.
	 */
	public static void writeFile(String path,String con) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = null;
			OutputStreamWriter osw = null;
			try {
				fos = new FileOutputStream(file);
				osw = new OutputStreamWriter(fos, "UTF-8");
				osw.write(con, 0, con.length());
				osw.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (osw != null)
						osw.close();
					if (fos != null)
						fos.close();
				} catch (Exception e1) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lines are joined with no separator, so "a\nb" reads back as "ab". A missing path gives "",
	 * and a read error gives whatever was read before it.
	 */
	public static String readFile(String path) {
		String con = "";
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			File file = new File(path);
			if(file.isFile() && file.exists()){
			fis = new FileInputStream(file);
			isr = new InputStreamReader(fis, "UTF-8");
			br = new BufferedReader(isr);
			String mimeTypeLine = null;
			while ((mimeTypeLine = br.readLine()) != null) {
				con += mimeTypeLine;
			}
			isr.close();
			isr=null;
			br.close();
			}
		} catch (Exception e) {
			try {
				if (isr != null)
					isr.close();
				if (br != null)
					br.close();
			} catch (Exception ex) {

			}
		}
		return con;
	}

	public static InputStream getHttpClient(String urlString){
		InputStream in = null;
		try {
			// Spaces become %20 before the request is built. The connect timeout is 5 s and the
			// read timeout 10 s. The body stream is returned whatever the status code, or null on
			// any failure, and the caller must close it.
			urlString = urlString.replaceAll(" ", "%20");//解决url中空格问题
			HttpGet getRequest = new HttpGet(urlString); 
			HttpParams httpParameters = new BasicHttpParams();  
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);  
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);  
			HttpClient httpclient = new DefaultHttpClient(httpParameters);  
			HttpResponse response = httpclient.execute(getRequest);            
			in = response.getEntity().getContent();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return in;
	}
	
	  /**
	   * Characters 0..255 pass through unchanged, except space, which becomes "+". Every other
	   * character becomes its UTF-8 bytes written as uppercase %XX, so "€" gives "%E2%82%AC".
	   */
	  public static String Utf8URLencode(String text) { 
	         StringBuffer result = new StringBuffer(); 
	         for (int i = 0; i < text.length(); i++) { 
	             char c = text.charAt(i); 
	             if (c >= 0 && c <= 255) { 
	                 if (c == ' ') { 
	                     result.append("+"); 
	                 } else { 
	                     result.append(c); 
	                 } 
	             } else { 
	                 // If getBytes fails, b stays empty and the character is dropped from the
	                 // result.
	                 byte[] b = new byte[0]; 
	                 try { 
	                     // A character outside the basic plane is a surrogate pair: both halves are
	                     // encoded together.
	                     int n = Character.charCount(text.codePointAt(i));
	                     b = text.substring(i, i + n).getBytes("UTF-8");
	                     i += n - 1;
	                 } catch (Exception ex) { 
	                 } 
	                 for (int j = 0; j < b.length; j++) { 
	                     int k = b[j]; 
	                     // Java bytes are signed, so adding 256 maps -30 to 226, which is E2. The
	                     // UTF-8 bytes of characters above 255 are all 0x80 or higher, so each hex
	                     // value has two digits.
	                     if (k < 0) k += 256; 
	                     result.append("%" + Integer.toHexString(k).toUpperCase()); 
	                 } 
	             } 
	         } 
	         return result.toString(); 
	     } 
}
