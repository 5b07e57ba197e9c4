/*
 * Runs the app's launch screen. It posts an init request to the server, copies the returned
 * settings into public static fields, shared preferences and Myshared, and shows any returned
 * pictures in a swipeable ViewFlipper before opening MainActivity. onCreate sets up a full-screen
 * layout and calls isNet, which either starts this activity's run loop on a background thread or
 * shows a network-settings dialog, and then calls getAppLogo. Each response goes through show,
 * which posts SHOW_UPDATE or SHOW_LIST to mHandler, and then through addMyView2, which fills the
 * flipper or leaves at once. Swiping left past the last picture, or closeLogo, calls close to move
 * on to MainActivity.
 */
package com.weldelio.web.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.telrilio.web.R;
import com.weldelio.web.DHotelApplication;
import com.weldelio.web.model.PopItem;
import com.weldelio.web.net.DHotelRequestParams;
import com.weldelio.web.net.DHotelResponseHandler;
import com.weldelio.web.net.DHotelRestClient;
import com.weldelio.web.net.HttpDownloadThread;
import com.weldelio.web.util.Myshared;
import com.weldelio.web.util.Utils;
import com.weldelio.web.view.PageControlView;
import com.weldelio.web.view.SmartImageView;
import com.weldelio.web.view.WebImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Runnable so isNet can run the timed loop in run on a plain Thread, and
 * OnGestureListener so the GestureDetector built in onCreate reports flings back to onFling.
 */
public class LogoActivity extends Activity implements Runnable,
		GestureDetector.OnGestureListener {
	protected static final String TAG = "LogoActivity";
	/**
	 * The public static settings below are written by show from the response's "init" object; when
	 * a response lacks that object they keep whatever they held before.
	 */
	public static String shareurl = "";
	public static String server = "";
	public static String tenantid = "";
	public static String title = "";
	public static String desc = "";
	public static String showpic = "";
	public static String opt = "";
	public static int warn = 0;
	/**
	 * Holds the phone of the first "servicephone" entry, or empty when that array is empty.
	 */
	public static String phoneNum = "";
	/**
	 * getStringExtra gives null when the launching intent has no "from_msg" extra, so this can be
	 * null after onCreate.
	 */
	public static String from_msg = "";
	/**
	 * Set only when "isopen" is exactly "0"; nothing in this class sets it back to false.
	 */
	public static boolean shopClose = false;	//商铺关闭

	/**
	 * A compile-time switch that gates the onCreate log line.
	 */
	public final static boolean testTag = true;

	/**
	 * Message codes for mHandler: LOGO sets the logo background, SHOW_LIST runs the showLogo
	 * preference step, and SHOW_UPDATE opens the upgrade dialog.
	 */
	public static final int LOGO = 0;
	public static final int GET_LIST = 1;
	public static final int SHOW_LIST = 2;
	public static final int SHOW_UPDATE = 3;

	List<PopItem> popList = null;
	/**
	 * Start time of the loop in run, used to measure the 1-2 second window.
	 */
	long myTimer = 0;
	SharedPreferences mPreferences = null;
	private boolean showLogo = false;
	/**
	 * Set when the user leaves for wireless settings; onRestart checks it, clears it and retries
	 * the network check.
	 */
	public static boolean flag = false;
	private AlertDialog al;

	private GestureDetector detector;
	private ViewFlipper flipper;
	private PageControlView pcv;

	RelativeLayout logoLayout;

	/**
	 * Built as a field, so it binds to the thread that creates the activity; messages posted from
	 * the run thread are therefore handled on that thread and can touch views and dialogs.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGO:
				logoLayout.setBackgroundResource(R.drawable.logo);
				break;
			case SHOW_LIST:
				Utils.Log("LogoActivity", "获取返回的消息");
				mPreferences = getSharedPreferences(DHotelApplication.PREFS_NAME,
						MODE_PRIVATE);
				
				// The preference defaults to true when the key has never been stored.
				showLogo = mPreferences.getBoolean("showLogo", true);
				showLogo = true;
				if (showLogo) {
					showLogo = false;
					// Stores false, so later reads of "showLogo" return false.
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putBoolean("showLogo", showLogo);
					editor.commit();
				} else {
					close();
				}
				break;
			case SHOW_UPDATE:// 版本升级
			{
				// Drops any other queued SHOW_UPDATE so one response never opens two upgrade
				// dialogs.
				removeMessages(SHOW_UPDATE);
				Bundle mbundle = msg.getData();
				String memo = mbundle.getString("memo");
				String updateurl = mbundle.getString("updateurl");
				boolean forceupdate = mbundle.getBoolean("forceupdate", false);
				// A forced update passes an empty second label; showWarnDialog then finishes the
				// activity on dismissal instead of carrying on with SHOW_LIST.
				if (forceupdate) {
					showWarnDialog(updateurl, memo, "");
				} else {
					showWarnDialog(updateurl, memo,
							getString(R.string.update_next));
				}
			}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (testTag)
			Log.i(TAG, "LogoActivity    onCreate!!!!!!!!!!!!!!!");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		Window myWindow = this.getWindow();
		myWindow.setFlags(flag, flag);
		DHotelApplication.ISRUNNING = true;
		setContentView(R.layout.logo);

		// 获取屏幕宽高
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		Utils.screen = +width + "*" + height;

		mPreferences = getSharedPreferences(DHotelApplication.PREFS_NAME, MODE_PRIVATE);

		pcv = (PageControlView) findViewById(R.id.pageControl);
		pcv.setImgs(R.drawable.circle_011, R.drawable.circle_021);

		logoLayout = (RelativeLayout) findViewById(R.id.logo_layout);
		flipper = (ViewFlipper) findViewById(R.id.logo_viewflipper);
		flipper.setVisibility(View.GONE);
		detector = new GestureDetector(this);

		popList = new ArrayList<PopItem>();
		isNet();// 判断网络

		Intent intent = getIntent();// 获取已有的intent对象
		if (intent != null) {
			from_msg = getIntent().getStringExtra("from_msg");
		}

		pcv.setVisibility(View.GONE);

		getAppLogo();
	}

	@Override
	public void run() {
		try {
			myTimer = System.currentTimeMillis();
			boolean sendMsg = true;
			while (true) {
				long limit = System.currentTimeMillis() - myTimer;
				if (limit >= 1000 && limit <= 2000) {
					if (sendMsg) {
						sendMsg = false;
						Message message = new Message();
						message.what = SHOW_LIST;
						mHandler.sendMessage(message);
					}
					
				} else if (limit >= 2000) {
					break;
				}

				Thread.sleep(500);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showWarnDialog(final String url, String msg,
			final String flag) {
		// The first listener goes with the update-now label: it dismisses the dialog, starts the
		// download and finishes. Calling al.dismiss also fires the dismiss listener set below.
		al = Utils.createDefAlertDialog(LogoActivity.this, msg,
				getString(R.string.update_now), flag,
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						al.dismiss();
						doupdate(url);
						finish();
					}

				}, new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						al.dismiss();
					}

				});
		// Decides what any dismissal leads to: with a second label it continues the launch path by
		// posting SHOW_LIST; with an empty one, as for a forced update, it finishes the activity.
		al.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if(flag != null && !"".equals(flag))
				{
					al.dismiss();
					Message message = new Message();
					message.what = SHOW_LIST;
					mHandler.sendMessage(message);
				}else
				{
					finish();
				}
			}
		});
	}

	/**
	 * A fixed id, so a later notify with the same id replaces this notification instead of adding
	 * another.
	 */
	private final int NF_ID = 9999;
	private NotificationManager manager;
	private Notification notification;

	/**
	 * 软件更新
	 * 
	 * @param apkUrl
	 */
	private void doupdate(String apkUrl) {
		notification = new Notification(// 实例化通知信息
				R.drawable.icon, getResources().getString(R.string.update_ing),
				System.currentTimeMillis());
		// 设置通知 图标
		notification.icon = R.drawable.icon;
		// 下拉显示的View
		notification.contentView = new RemoteViews(getPackageName(),
				R.layout.update_notification); // 下拉显示View，需要自己定义
		// 图标
		notification.contentView.setImageViewResource(R.id.update_notifi_icon,
				R.drawable.icon);

		// 设置 标题和内容
		notification.contentView.setTextViewText(R.id.update_notifi_title,
				DHotelApplication.getContext().getString(R.string.app_name)
						+ getResources().getString(R.string.update));
		notification.contentView.setProgressBar(R.id.progressBar1, 100, 0,
				false);
		notification.contentIntent = PendingIntent.getActivity(LogoActivity.this,
				0, new Intent(LogoActivity.this, RemoteViews.class), 0);
		// FLAG_ONGOING_EVENT keeps the user from clearing the notification.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.notify(NF_ID, notification);

		// 下载目录
		String sdCard = Environment.getExternalStorageState();
		String filename = "";
		if (Environment.MEDIA_MOUNTED.equals(sdCard)) {
			// Uses the public Downloads folder when it already exists; otherwise it builds the
			// same folder name under the storage root and creates it. If that throws, filename
			// stays empty and the download still starts.
			if(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).exists()){
				filename = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS).toString();
			}else{
				try {
					String sdCardPath = Environment.getExternalStorageDirectory().getPath();
					File file = new File(sdCardPath + "/" + Environment.DIRECTORY_DOWNLOADS + "/");
					file.mkdirs();
					filename = file.getPath();
				} catch (Exception e) {	
				}
			}
			
			HttpDownloadThread httpDownloadThread = new HttpDownloadThread(
					LogoActivity.this, apkUrl, filename, getPackageName(),
					"dhotel", "", mHandler, true);
			httpDownloadThread.setInstall(true);

			// 设置手机网络状态
			Utils.getNumFromTel();
			httpDownloadThread.setAgent(Utils.network_type);

			httpDownloadThread.setContext(LogoActivity.this);
			httpDownloadThread.start();
			// The activity finishes at once; the download goes on in its own thread.
			finish();
		} else {
			Log.i("TAG", "No SdCard, Can't update!");
		}
	}

	/**
	 * Does nothing unless the response has an "init" object. It ends by posting SHOW_UPDATE or
	 * SHOW_LIST. Any exception, such as a missing or non-numeric paypathid, skips everything after
	 * it, including that final message.
	 */
	private void show(JSONObject jsonobject) {
		JSONObject job = null;
		JSONArray jArray = null;
		try {
			if (jsonobject.has("init")) {
				job = jsonobject.optJSONObject("init");
				shareurl = job.optString("shareurl", "");
				server = job.optString("server", "");
				tenantid = job.optString("tenantid", "");
				warn = job.optInt("warn", 0);
				// A missing "isopen" reads as empty, so only an explicit "0" closes the shop.
				if ("0".equals(job.optString("isopen"))) {
					shopClose = true;
				}

				Utils.Log("LogoActivity", "warn =" + warn);
				Myshared.saveData("warn", warn);

				// 更新server地址
				String server = job.optString("server", "");
				Utils.Log("LogoActivity", server);
				if (server == null || server.equals("")) { // server地址为空
				} else {
					String curServer = mPreferences.getString("server", "");
					// Only a non-empty server that differs from the stored one replaces
					// DHotelRestClient.BASE_URL and is saved. An empty server leaves the current
					// base URL alone.
					if (curServer.equals(server)) {
					} else {
						DHotelRestClient.BASE_URL = server;

						SharedPreferences.Editor editor = mPreferences.edit();
						editor.putString("server", server);
						editor.commit();
					}
				}

				// popList is not cleared here, so each call appends another set of PopItems.
				if (job.has("showpic")) {
					jArray = job.getJSONArray("showpic");
					for (int i = 0; i < jArray.length(); i++) {
						PopItem pop = new PopItem(jArray.getJSONObject(i));
						popList.add(pop);
					}
				}
				
				// When "resulteflag" is "2", the stored login keys are removed, so the user has to
				// sign in again.
				if (job.has("resulteflag")) {
					if("2".equals(job.optString("resulteflag", "2")))
					{
						Myshared.removeData("token");
						Myshared.removeData("userid");
						Myshared.removeData("isnew");
						Myshared.removeData("accessToken");
						Myshared.removeData("expires_in");
					}
				}
				
				if(job.has("servicephone"))
				{
					jArray = job.getJSONArray("servicephone");
					if(jArray.length()>0)
						phoneNum = jArray.getJSONObject(0).optString("phone", "");
					else
						phoneNum = "";
					
				}

				// 获取店铺信息
				if (job.has("shop")) {
					JSONObject shop = job.getJSONObject("shop");
					Myshared.removeData("shopid");
					Myshared.removeData("shopName");
					Myshared.removeData("telephone");
					Myshared.removeData("multiunitShop");
					Myshared.saveData("shopName", shop.optString("shopname", ""));
					Myshared.saveData("telephone", shop.optString("telephone", ""));
					Myshared.saveData("multiunitShop", false);
				}else
				{
					Myshared.saveData("multiunitShop", true);
				}

				
				// 是否支持支付路径
				if (job.has("getpaypathlist")) {
					Myshared.removeData("TFTPAY");
					Myshared.removeData("ZFBPAY");
					Myshared.removeData("HDFKPAY");
					Myshared.removeData("FAPIAO");
					jArray = job.getJSONArray("getpaypathlist");
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObject = jArray.getJSONObject(i);

						// Integer.valueOf throws on an empty or non-numeric paypathid, which ends
						// show through the catch below.
						switch (Integer.valueOf(jObject.optString("paypathid"))) {

						case 1:
							if(jObject.optInt("isopen", 0)==1)
								Myshared.saveData("ZFBPAY", "true");
							else
								Myshared.saveData("ZFBPAY", "flase");
							break;
						case 2:
							if(jObject.optInt("isopen", 0)==1)
								Myshared.saveData("TFTPAY", "true");
							else
								Myshared.saveData("TFTPAY", "flase");
							break;
						case 3:
							if(jObject.optInt("isopen", 0)==1)
								Myshared.saveData("HDFKPAY", "true");
							else
								Myshared.saveData("HDFKPAY", "flase");
							break;
						case 4:
							if(jObject.optInt("isopen", 0)==1)
								Myshared.saveData("FAPIAO", "true");
							else
								Myshared.saveData("FAPIAO", "flase");
							break;
						default:
							break;
						}
					}

				}

				// Boolean.valueOf is true only for "true" in any case, so a value such as "1"
				// means no update.
				String sisupdate = job.optString("updateflag", "false");
				boolean isupdate = Boolean.valueOf(sisupdate);

				// 保存分享平台信息
				if (job.has("share")) {

					Myshared.removeData("sina_sapp_key");
					Myshared.removeData("sina_sapp_secret");
					Myshared.removeData("tencent_sapp_key");
					Myshared.removeData("tencent_sapp_secret");
					Myshared.removeData("wxapp_id");

					jArray = job.getJSONArray("share");
					for (int i = 0; i < jArray.length(); i++) {

						JSONObject object = jArray.getJSONObject(i);
						String sharetype = object.optString("sharetype", "");

						int type = 0;
						if (sharetype == null || "".equals(sharetype)) {

						} else {
							type = Integer.valueOf(sharetype);
						}
						switch (type) {
						case 1: { // 新浪
							Myshared.saveData("sina_sapp_key",
									object.optString("appkey", ""));
							Myshared.saveData("sina_sapp_secret",
									object.optString("appsecret", ""));
						}
							break;
						case 2: { // 腾讯
							Myshared.saveData("tencent_sapp_key",
									object.optString("appkey", ""));
							Myshared.saveData("tencent_sapp_secret",
									object.optString("appsecret", ""));
						}
							break;
						case 3: { // 微信
							Myshared.saveData("wxapp_id",
									object.optString("appid", ""));
						}
							break;
						default:
							break;
						}
					}
				}

				// 判断是否更新
				if (isupdate) {
					String sforceupdate = job.optString("forceupdate", "false");
					boolean forceupdate = Boolean.valueOf(sforceupdate);
					String memo = job.optString("memo", "");
					String updateurl = job.optString("updateurl", "");

					Bundle b = new Bundle();
					b.putString("memo", memo);
					b.putBoolean("forceupdate", forceupdate);
					b.putString("updateurl", updateurl);
					Message message = new Message();
					message.setData(b);
					message.what = SHOW_UPDATE;
					mHandler.sendMessage(message);
				} else {
					Message message = new Message();
					message.what = SHOW_LIST;
					mHandler.sendMessage(message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Has the shape of a click handler; it ignores the view and calls close.
	 */
	public void closeLogo(View view) {
		close();
	}

	@SuppressWarnings("unused")
	private View addMyView(int pager) {
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mblView = mInflater.inflate(R.layout.business_logo, null);

		SmartImageView smallImage;
		TextView title = (TextView) mblView.findViewById(R.id.pop_title);
		title.setVisibility(View.GONE);
		TextView content = (TextView) mblView.findViewById(R.id.pop_content);
		content.setVisibility(View.GONE);
		LinearLayout linearLayout1 = (LinearLayout) mblView
				.findViewById(R.id.linearLayout1);
		linearLayout1.setVisibility(View.GONE);

		smallImage = (SmartImageView) mblView.findViewById(R.id.bs_logo);
		if (pager == 0) {
			smallImage.setImage(new WebImage(""), R.drawable.welcome1);
		} else if (pager == 1) {
			smallImage.setImage(new WebImage(""), R.drawable.welcome2);
		} else if (pager == 2) {
			smallImage.setImage(new WebImage(""), R.drawable.welcome3);
		} else if (pager == 3) {
			smallImage.setImage(new WebImage(""), R.drawable.welcome4);
		}

		smallImage.setScaleType(ImageView.ScaleType.FIT_XY);
		return mblView;
	}

	/**
	 * Builds one flipper page per "picfile" entry, each loading BASE_URL plus the pic path with
	 * its first character dropped: base "S/" and pic "/img/a.png" give "S/img/a.png". A missing or
	 * empty array, or any exception, calls close, even if some pages were already added.
	 */
	private void addMyView2(JSONObject jsonobject) {
		try {
			JSONArray jsonArray = jsonobject.getJSONArray("picfile");
			if(jsonArray!=null &&jsonArray.length()!=0)
			{
				
				for (int position = 0; position < jsonArray.length(); position++) {
					JSONObject jObject = jsonArray.getJSONObject(position);
					
					
					LayoutInflater mInflater = LayoutInflater.from(this);
					View mblView = mInflater.inflate(R.layout.business_logo, null);

					SmartImageView smallImage;
					TextView title = (TextView) mblView.findViewById(R.id.pop_title);
					title.setVisibility(View.GONE);
					TextView content = (TextView) mblView.findViewById(R.id.pop_content);
					content.setVisibility(View.GONE);
					LinearLayout linearLayout1 = (LinearLayout) mblView
							.findViewById(R.id.linearLayout1);
					linearLayout1.setVisibility(View.GONE);

					smallImage = (SmartImageView) mblView.findViewById(R.id.bs_logo);
					smallImage.setImage(new WebImage(DHotelRestClient.BASE_URL+ jObject.optString("pic", "").substring(1)), R.drawable.def_icon);
					
					
					smallImage.setScaleType(ImageView.ScaleType.FIT_XY);
					flipper.addView(mblView);
				}
				// The flipper is shown only after every page is added.
				flipper.setVisibility(View.VISIBLE);
			}else {
				close();
			}
		} catch (Exception e) {
			close();
		}
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	class ViewHolder1 {
		SmartImageView smartImageView;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Posts empty parameters to the INIT endpoint. Cached and live responses take the same path
	 * through show and addMyView2.
	 */
	private void getAppLogo() {

		DHotelRequestParams reqParams = null;
		try {

			reqParams = new DHotelRequestParams();

			DHotelResponseHandler responseHandler = new DHotelResponseHandler() {
				
				@Override
				public void onCacheSuccess(JSONObject response) {
					onSuccess(response);
				}

				@Override
				public void onSuccess(JSONObject response) {
					try {
						show(response);
						addMyView2(response);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable error) {
					// 没有上次的图片可显示时进入首页；无网络时留给网络提示框
					if (!isFinishing() && flipper.getChildCount() == 0
							&& Utils.isNetWork(LogoActivity.this)) {
						close();
					}
				}
			};

			DHotelRestClient.post(this, DHotelRestClient.INIT,
					reqParams, responseHandler);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (flipper != null && flipper.getChildCount() != 0) {
			int pager = flipper.getDisplayedChild(); // 获取当前页面

			if (e1.getX() - e2.getX() > 20) {	//向左滑动
				flipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_left_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_left_out));
				if (pager >= flipper.getChildCount() - 1) {
					close();
				} else {
					flipper.showNext();

					pcv.generatePageControl(pager + 1);

				}

				return true;

			} else if (e1.getX() - e2.getX() < -20) {	//向右滑动
				flipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_right_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_right_out));
				if (pager > 0) {
					flipper.showPrevious();
				}

				return true;
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * 关闭开屏界面，跳转到首页
	 */
	private void close() {
		// intent对象
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);

		// 开启新的页面
		startActivity(intent);
		finish(); // 关闭当前的欢迎页面
	}

	/**************************** 判断网络设置 ****************************************/
	/**
	 * 判断是否有网络（手机网络或者wifi）
	 */
	public void isNet() {
		if (Utils.isNetWork(LogoActivity.this)) {
			Thread thread = new Thread(this);
			thread.start();
			Utils.Log("LogoActivity", "当前网络可用");
		} else {
			alertNetError();// 当前网络不可用
		}
	}

	/** 网络提示框，按提示网络设置。 */
	private AlertDialog ad;

	/**
	 * The settings button opens wireless settings and sets flag so onRestart retries. The cancel
	 * button finishes the activity.
	 */
	private void alertNetError() {

		CharSequence cs3 = getString(R.string.net_setting);
		CharSequence cs4 = getString(R.string.xml_cancel);
		CharSequence cs1 = getString(R.string.friend_warn);
		CharSequence cs2 = getString(R.string.net_pormpt);

		ad = Utils.createAlertDialogWithTitle(LogoActivity.this, cs1, cs2, cs3, cs4,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ad.dismiss();
						startActivityForResult(new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
						flag = true;

					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ad.dismiss();
						finish();

					}
				}, R.drawable.icon);

		// 设置监听Back按键取消
		ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				// Repeat count 0 limits this to the first Back press. Returning false lets the
				// dialog's own key handling run as well.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					ad.dismiss();
					finish();
				}
				return false;
			}
		});
	}

	/**************************** 判断网络设置结束 ****************************************/

	@Override
	protected void onRestart() {
		super.onRestart();
		if (flag) {
			flag = !flag;
			isNet();
			if (flipper.getChildCount() == 0) {
				getAppLogo();
			}
		}
	}

	private long time = 0;
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				if (System.currentTimeMillis() - time > 5 * 1000) {
					Toast.makeText(LogoActivity.this, R.string.logo_exit,
							Toast.LENGTH_SHORT).show();
					time = System.currentTimeMillis();
				} else {
					finish();
					System.exit(0);
				}
			}
			return true;
		}

		return super.dispatchKeyEvent(event);
	}
}
