/*
 * Hosts a full-screen WebView that loads one of two portal pages, chosen by the launching intent's
 * "type" extra, and routes links either into the page or out to system apps. The activity object
 * is exposed to page scripts as "injs", so the page can read the device ID, open the SMS composer
 * and start a WeChat webpage share. The share builds its request and thumbnail on a worker thread
 * and posts message 23 (send) or 22 (failure) to mHandler, which sends the request and dismisses
 * the progress dialog on the main thread. WCClient drives the loading dialog from page progress
 * and swaps the WebView for full-screen video views.
 */
package com.weldelio.web.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.telrilio.web.R;
import com.weldelio.web.DHotelApplication;
import com.weldelio.web.net.DHotelRestClient;
import com.weldelio.web.util.Utils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.List;

public class MainActivity extends Activity {

	/**
	 * Its host also decides which links stay inside the WebView; see shouldOverrideUrlLoading.
	 */
	private String pdviewurl = "http://api.portal.example/web/info_showWebInfo.do?"
			+ DHotelRestClient.augmentParams("", null).toString();

	/**
	 * Loaded instead of pdviewurl when the intent's "type" extra is non-zero; tenantid comes from
	 * Utils.channel.
	 */
	private String messageUrl = "http://api.portal.example/web/info_makeList.do?"
			+ "tenantid=" + Utils.channel + "&clientid=&num=2";

	private WebView webView;
	protected static final int CLOSE_PD = 0;
	private ProgressDialog dialog;
	private Button rightBtn;
	private Button gohomeBtn;
	private TextView titleName;
	private ProgressDialog pDialog;
	/**
	 * Read from the intent in initviews: 0 selects pdviewurl, any other value selects messageUrl.
	 */
	private int type = 0;
	/*** 微信所需要的变量 **/
	private IWXAPI api; // 初始化api
	/**
	 * Written by the share worker thread and read by mHandler on the main thread when message 23
	 * arrives.
	 */
	private SendMessageToWX.Req req;

	/**
	 * Receives the share worker's result: 22 shows a failure toast, 23 sends the prepared request
	 * to WeChat; both dismiss pDialog, which shareByWeixin has already created by then.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CLOSE_PD:
				pDialog.dismiss();
				break;
			case 22:
				removeMessages(22);
				pDialog.dismiss();
				Toast.makeText(MainActivity.this, R.string.share_fail,
						Toast.LENGTH_LONG).show();
				pDialog.dismiss();
				break;
			case 23:
				removeMessages(23);
				if (api != null && req != null) {
					api.sendReq(req);
				}
				pDialog.dismiss();
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		initviews();
		initTitleBar();
		// Hardware acceleration is requested only above API 10 and not for the device whose
		// manufacturer_model string is "Meizu_M040".
		String model = Build.MANUFACTURER + "_" + Build.MODEL;
		// 开启硬件加速
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1
				&& !"Meizu_M040".equals(model)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}

	private void initviews() {
		type = this.getIntent().getIntExtra("type", 0);
		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setPluginState(PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setPluginsEnabled(true);
		// 是否允许访问文件或内容
		webSettings.setAllowFileAccess(true);
		// 设置编码格式
		webSettings.setDefaultTextEncodingName("GBK");
		// This later call replaces the GBK default set just above, so pages decode as UTF-8.
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		// 设置点击声音
		webView.setSoundEffectsEnabled(true);

		dialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
		dialog.setMessage("loading.....");

		// Every navigation returns true, so the WebView never follows a link by itself: tel:,
		// mailto: and geo: go to system apps, http(s) links on a host other than pdviewurl's open
		// in an external app, and everything else, including same-host pages, is loaded here with
		// loadUrl.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					final String uri) {
				if (uri.startsWith("tel:")) {// 拨打号码
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(uri));
					startActivity(intent);
				} else if (uri.startsWith("mailto:")) {// 发送邮件
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(uri));
					startActivity(intent);
				} else if (uri.startsWith("geo:")) { // 地址
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(uri));
					startActivity(intent);
				} else if (uri.startsWith("http")
						&& !Uri.parse(pdviewurl).getHost().equals(Uri.parse(uri).getHost())) {
					// 其他网站用浏览器打开，页面调用 injs 只留给本店的页面
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
				} else {
					view.loadUrl(uri);
				}
				return true;
			}

		});

		webView.setWebChromeClient(new WCClient());

		if (type == 0) {
			webView.loadUrl(pdviewurl);
		} else {
			webView.loadUrl(messageUrl);
		}

		// Registered after the first loadUrl call; the "injs" name reaches the
		// @JavascriptInterface methods below (getImei, sendMessage, shareByWeixin).
		webView.addJavascriptInterface(this, "injs");
	}

	/**
	 * Static and independent of this activity: true when the top activity of the most recent
	 * running task belongs to this app's package, false when no task is returned or another app is
	 * in front.
	 */
	public static boolean isAction() {
		ActivityManager am = (ActivityManager) DHotelApplication.getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
		if (!tasksInfo.isEmpty()) {
			ComponentName topActivity = tasksInfo.get(0).topActivity;
			if (topActivity.getPackageName().equals(
					DHotelApplication.getContext().getPackageName())) {
				return true;
			}
		}

		return false;

	}

	/**
	 * Dismisses the loading dialog and clears the field; the try/catch keeps a dismiss failure
	 * from propagating.
	 */
	void closeProgress() {
		try {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only onProgressChanged, onShowCustomView and onHideCustomView are WebChromeClient callbacks;
	 * myView and myCallback track the full-screen view currently replacing the WebView.
	 */
	class WCClient extends WebChromeClient implements
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		private LinearLayout mContentView;
		private FrameLayout mCustomViewContainer;
		private WebChromeClient.CustomViewCallback mCustomViewCallback;
		private VideoView mVideoView;

		private View myView = null;
		private CustomViewCallback myCallback = null;

		public void onProgressChanged(WebView view, int progress) {
			// WebView progress runs 0–100 while the window progress scale runs 0–10000, hence the
			// factor of 100 (e.g. 45 becomes 4500).
			MainActivity.this.setProgress(progress * 100);
			if (progress >= 100) {
				if (dialog != null)
					dialog.dismiss();
			} else {
				if (progress >= 0 && progress < 100) {
					dialog.show();
				}
			}
			super.onProgressChanged(view, progress);
		}

		/**
		 * Switches to landscape, then takes the WebView out of its parent and puts the supplied
		 * view in its place. If a callback is already held, it is told the view is hidden and
		 * cleared, and no swap takes place.
		 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {

			MainActivity.this
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			if (myCallback != null) {

				myCallback.onCustomViewHidden();

				myCallback = null;

				return;

			}

			ViewGroup parent = (ViewGroup) webView.getParent();

			parent.removeView(webView);

			parent.addView(view);

			myView = view;

			myCallback = callback;

		}

		@Override
		public void onHideCustomView() {

			MainActivity.this
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			if (myView != null) {

				if (myCallback != null) {

					myCallback.onCustomViewHidden();

					myCallback = null;

				}

				ViewGroup parent = (ViewGroup) myView.getParent();

				parent.removeView(myView);

				parent.addView(webView);

				myView = null;

			}

		}

		/**
		 * Stops playback, hides the container, restores the WebView through onHideCustomView and
		 * then sets mContentView as the content view.
		 */
		public void onCompletion(MediaPlayer mp) {
			// 视频播放完成，必要的清理操作

			mp.stop();

			mCustomViewContainer.setVisibility(View.GONE);
			onHideCustomView();

			// 退出自定义视图

			MainActivity.this.setContentView(mContentView);

		}

		/**
		 * Returning true marks the error as handled.
		 */
		public boolean onError(MediaPlayer mp, int what, int extra) {
			MainActivity.this.setContentView(mContentView);

			return true;

		}

		public void onPrepared(MediaPlayer mp) {

			mCustomViewCallback.onCustomViewHidden();

		}

	}

	public void goHome(View v) {
		this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (dialog != null)
			dialog.dismiss();
	}

	private void initTitleBar() {
		rightBtn = (Button) findViewById(R.id.right_btn);
		gohomeBtn = (Button) findViewById(R.id.gohome_btn);
		titleName = (TextView) findViewById(R.id.title_name);
		rightBtn.setVisibility(View.GONE);
		titleName.setText(R.string.app_name);
	}

	private long time = 0L;

	/**
	 * Back first walks the WebView history. With no history left, a first press shows a toast and
	 * records the time; a second press within 5000 ms finishes and ends the process with
	 * System.exit. Repeated key-down events are ignored, and other keys go to the default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKey = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			if (webView.canGoBack()) { // 表示按返回键

				webView.goBack(); // 后退

			} else if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				if (System.currentTimeMillis() - time > 5000 * 1) {
					Toast.makeText(this, R.string.logo_exit, Toast.LENGTH_SHORT)
							.show();
					time = System.currentTimeMillis();
				} else {
					this.finish();
					System.exit(0);
				}

			}

		} else {
			isKey = super.onKeyDown(keyCode, event);
		}

		return isKey;

	}

	/**
	 * 获取IMEI
	 * 
	 * @return
	 */
	@JavascriptInterface
	public String getImei() {
		// 类型转换，获取电话管理类
		TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns the device ID reported by TelephonyManager.
		return telephoneManager.getDeviceId();
	}

	/**
	 * 发送短信
	 * 
	 * @param text
	 */
	@JavascriptInterface
	public void sendMessage(String text) {
		// Opens the system SMS composer with the given text prefilled as the message body.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("sms_body", text);
		intent.setType("vnd.android-dir/mms-sms");
		startActivity(intent);
	}

	/**
	 * 微信分享，参数 : h5传来的内容 wxkey 微信的AppID
	 */
	@JavascriptInterface
	public void shareByWeixin(final String appId, final String content,
			final int type) {
		try {
			api = WXAPIFactory.createWXAPI(this, appId, false);
			api.registerApp(appId);
			if (appId.length() > 0) {
				// 先检查是否安装了微信
				boolean bs = api.isWXAppInstalled();
				if (!bs) {
					Toast.makeText(this, R.string.share_no_weixin,
							Toast.LENGTH_SHORT).show();
				} else {
					// pDialog is created once and reused by later shares.
					if (pDialog == null) {
						pDialog = new ProgressDialog(this);
						pDialog.setCancelable(true);
						pDialog.setIndeterminate(true);
					}
					pDialog.setMessage(this.getResources().getString(
							R.string.share_weixin_msg));
					pDialog.show();
					new Thread() {
						public void run() {
							String clientname = getResources().getString(
									R.string.app_name);

							Message msg = mHandler.obtainMessage();

							// The shared link carries the user id, channel, platform, WeChat app
							// ID and app name as query parameters.
							String wapurl = "http://m.portal.example/web/info_shareDetail.do?";
							StringBuilder surl = new StringBuilder(wapurl);
							surl.append("clientid=" + Utils.uid);
							surl.append("&tenantid=" + Utils.channel);

							surl.append("&systype=android");
							surl.append("&wxkey=" + appId);
							surl.append("&clientname=" + clientname);

							try {
								String title = getResources().getString(
										R.string.app_name);

								String description = content;

								Bitmap bmp = BitmapFactory.decodeResource(
										MainActivity.this.getResources(),
										R.drawable.icon);

								// The icon is scaled to 150×150 before the source bitmap is
								// recycled, since the thumbnail is drawn from it.
								Bitmap thumbBmp = Bitmap.createScaledBitmap(
										bmp, 150, 150, false);

								if (bmp != null) {
									bmp.recycle();
								}
								double MAX_SIZE = 30.0;
								WXWebpageObject webpage = new WXWebpageObject();
								webpage.webpageUrl = surl.toString();
								WXMediaMessage msg1 = new WXMediaMessage(
										webpage);
								msg1.title = title;

								// Caps the description at 500 characters before stripping HTML
								// tags with Html.fromHtml.
								if (description.length() > 500) {
									description = description.substring(0, 500);
								}
								msg1.description = Html.fromHtml(description)
										+ "";
								byte[] bys = Utils
										.bmpToByteArray(thumbBmp, false);
								if (bys != null && bys.length > 0) {
									// Size in whole KB by integer division. Under 30 KB it is used
									// as is; otherwise the side length is divided by the square
									// root of size/30, at least √2. E.g. 120 KB gives scale 4, so
									// 150 px becomes 75 px; 40 KB gives 1.33, raised to 2, so
									// about 106 px.
									int curlength = bys.length / 1024;

									if (curlength < MAX_SIZE) {
										msg1.thumbData = bys;
										thumbBmp.recycle();
									} else {
										double scale = curlength / MAX_SIZE;
										if (scale < 2.0) {
											// 最多缩为1/2大小
											scale = 2.0;
										}
										thumbBmp = Utils.zoomImage(thumbBmp,
												thumbBmp.getWidth()
														/ Math.sqrt(scale),
												thumbBmp.getHeight()
														/ Math.sqrt(scale));
										bys = Utils.bmpToByteArray(thumbBmp,
												true);
										msg1.thumbData = bys;
									}
									Utils.Log("test",
											"bys.length = " + bys.length / 1024);

								} else {
									// When encoding yields no bytes, a 150×150 thumbnail made from
									// the def_icon resource is used instead.
									Bitmap defBmp = BitmapFactory
											.decodeResource(
													MainActivity.this
															.getResources(),
													R.drawable.def_icon);
									Bitmap defThumb = Bitmap
											.createScaledBitmap(defBmp, 150,
													150, false);
									defBmp.recycle();
									if (defThumb != null) {
										msg1.thumbData = Utils.bmpToByteArray(
												defThumb, true);
									}
								}

								Utils.Log("test",
										"webpage.checkArgs() = "
												+ webpage.checkArgs());
								req = new SendMessageToWX.Req();
								req.transaction = buildTransaction("webpage");
								req.message = msg1;
								if (type == 1) {
									req.scene = SendMessageToWX.Req.WXSceneSession;
								} else if (type == 2) {
									req.scene = SendMessageToWX.Req.WXSceneTimeline;
								}
								// The request is only sent later on the main thread by mHandler;
								// an exception anywhere above turns the message into 22 instead,
								// and finally always posts it.
								msg.what = 23;
							} catch (Exception e) {
								e.printStackTrace();
								msg.what = 22;
							} finally {
								mHandler.sendMessage(msg);
							}

						}
					}.start();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.xml_share_no_open, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 构建一个用于唯一标识请求的 transaction 字符串
	 * 
	 * @param type
	 * @return 构建一个用于唯一标识请求的 transaction 字符串
	 */
	private String buildTransaction(final String type) {
		// Prefixes the current milliseconds with the given type, e.g. "webpage" followed by the
		// time, or uses the milliseconds alone when type is null.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
}
