/*
 * Sends POST requests to the app's server API through one shared AsyncHttpClient, with callers
 * naming each endpoint by a short key from the constants below. post hands the key and params to
 * the response handler, getAbsoluteUrl turns the key into a full URL, and augmentParams adds
 * device, app, session and location fields to the params. The static initializer sets up the
 * shared state once, on first use of the class: the client's cookie store, a five-thread pool, and
 * a LocationManager when the device reports network location. That initializer reads
 * DHotelApplication.getContext(), so the application context must be ready before any method here
 * is called.
 */
package com.weldelio.web.net;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.weldelio.web.DHotelApplication;
import com.weldelio.web.util.Myshared;
import com.weldelio.web.util.Utils;
import com.loopj.android.http.AsyncHttpClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class DHotelRestClient {

	private static final String TAG = DHotelRestClient.class.getSimpleName();
		/**
		 * Public and not final, so other code can reassign it; getAbsoluteUrl reads it on every
		 * call, so a new value applies to every later request whose key it prefixes.
		 */
		public static String BASE_URL = "http://api.qy.shopserver.example/";
	/**
	 * When non-empty, augmentParams sends this value with its last character dropped.
	 */
	public static final String apivcode = "";/* apivcode */
	public static final String TEST = "";
	/**
	 * Keys passed as urlString, not paths: getAbsoluteUrl maps each one to a server path that may
	 * differ from the key, e.g. ORDERDETAIL ("orderdetail") becomes "showorderinfo.do" and LOGIN
	 * becomes BASE_URL + "app/login.do".
	 */
	public static final String LOGIN = "LOGIN";/* 登录 */
	public static final String GETMSG = "getmsglist";/* 获得消息 */
	public static final String GETTZWLIST = "gettzwlist";/* 获得通知(分页) */
	public static final String GETGGLIST = "getfsgglist";/* 获得公告列表 */
	/**
	 * Unlike most keys this value already ends in ".do"; getAbsoluteUrl still maps it to the same
	 * name under BASE_URL + "app/".
	 */
	public static final String GETGGLISTSD = "getgglist.do";/*
															 * 获得公告列表(水滴的接口)
															 */
	public static final String SHOWMSGINFO = "showmsginfo";/* 获得消息详情 */
	/**
	 * getAbsoluteUrl resolves this key to a fixed absolute URL on another host, so BASE_URL does
	 * not affect it.
	 */
	public static final String INIT = "info_openPic";/* 初始化 */
	public static final String GETPASS = "getPass";/* 根据手机号查找密码问题 */
	public static final String ANSWERISRIGHI = "ANSWERISRIGHI";/*
																 * 验证密码答案是否正确
																 */
	public static final String UPDATEPASS = "UPDATEPASS";/* 重置密码通过找回密码 */
	public static final String GetPassSet = "GetPassSet";/* 重置密码 */
	public static final String REGIST = "REGIST";/* 注册 */
	public static final String SMSREGIST = "SMSREGIST";/* 短信注册 */
	public static final String SMSGETAUTHCODE = "SMSGETAUTHCODE";/* 短信接收验证码 */
	public static final String SMSCHECKAUTHCODE = "SMSCHECKAUTHCODE";/*
																	 * 注册验证验证码
																	 */
	public static final String SMSBIND = "SMSBIND";/* 注册验证完成后绑定手机号 */
	public static final String SMSBINDOLDUSER = "SMSBINDOLDUSER";/*
																 * 老用户绑定手机号
																 */
	public static final String SMSCONFIRMREG = "SMSCONFIRMREG";/* 再次确认未注册用户 */
	public static final String SMSCHECKUSER = "SMSCHECKUSER";/* 检验用户是否为老用户 */
	public static final String SMSUPDATEPASS = "SMSUPDATEPASS";/* 短信重置密码 */
	public static final String CHECKAUTHCODEBYPHONE = "CHECKAUTHCODEBYPHONE";/*
																			 * 根据手机号修改验证码
																			 */
	public static final String SMUPDATEPASS = "SMUPDATEPASS";/* 重置密码,根据手机号 */
	public static final String CATEGORYLIST = "categorylist";/* 产品列表 */
	public static final String PRODUCTLIST = "productlist";/* 产品列表详情 */
	public static final String ADVLIST = "advlist";/* 广告列表 */
	public static final String SHOWPRODUCTINFO = "showproductinfo";/* 详情列表 */
	/**
	 * Like INIT, resolved to a fixed absolute URL that ignores BASE_URL.
	 */
	public static final String UPDATE = "updateversion";/* 检测更新 */
	public static final String GOTADDRESSLIST = "getorderaddresslist";/*
																	 * 收货地址列表
																	 */
	public static final String SPREAD = "spread";/* 点击广告 */
	public static final String GETSHOPLIST = "getshoplist";/* 获取门店请求列表 */
	public static final String UPDATESHOPID = "updateshopid";/* 根据省市修改门店 */
	public static final String INSTRUCTION = "getcorpInfodetail";/* 公司信息说明 */
	public static final String FAVORITESLIST = "favoriteslist";/* 获取收藏列表 */
	public static final String REMOVEFAVORITE = "removefavorite";/* 删除添加收藏 */
	public static final String SAVELEAVEWORD = "saveleaveword";/* 添加留言 */
	public static final String SHOWLEAVEWORD = "showleaveword";/* 获取留言列表 */
	public static final String ORDERDETAIL = "orderdetail";/* 获取订单详情 */
	public static final String CANCELORDER = "cancelorder";/* 取消订单 */
	public static final String REMOVEORDER = "removeorder";/* 删除订单 */
	public static final String ATTRVALUELIST = "attrvaluelist";/* 获取产品属性 */
	public static final String ATTRPRICE = "attrprice";/* 属性选择价格 */
	public static final String SAVEADDRESS = "saveaddress";/* 添加收货地址 */
	public static final String UPDATEDDRESS = "updateaddress";/* 修改收货地址 */
	public static final String REMOVEADDRESS = "removeaddress";/* 删除收货地址 */
	public static final String SAVEORDER = "saveorder";/* 提交订单 */
	public static final String TFTADDORDER = "tftaddorder";/* 调用天翼通购接口 */
	public static final String CHECKINVENTORY = "checkInventory";/* 检测库存 */
	public static final String GETORDERLIST = "getOrderList";/* 获取订单列表 */
	public static final String GETPAYPATHLIST = "getpaypathlist";/* 支付方式列表 */
	public static final String GETFREIGHTACTIVITY = "getFreightActivity";/*
																	 * 获取运费活动
																	 * 规则
																	 */
	public static final String SHOPPAYCONFIG = "shoppayconfig";/* 微信支付配置 */
	public static final String MBCONFIG = "mbconfig";/* 分享 客服等基本信息配置 */
	public static final String PROMOTIONSLIST = "promotionslist";/* 获取促销列表 */
	public static final String SHOWPROMOTIONS = "showpromotions";/* 获取促销活动详情 */
	public static final String SAVEFAVORITE = "savefavorite";/* 添加收藏 */
	public static final String SHARE = "share";/* 分享成功 */
	public static final String SHOWDYDINFO = "showdydinfo";/* 获取活动信息 */
	public static final String SHOWMENU = "showmenu";/* 获取导航菜单列表 */
	public static final String GETPAGELIST = "getpagelist";/* 获取页面列表 */
	public static final String SHOWPAGEINFO = "showpageinfo";/* 获取页面明细 */
	public static final String GETPAGECATEGORYLIST = "getpagecategorylist";/*
																			 * 获取文章分类列表
																			 */
	public static final String GETLEAVEWORDLIST = "getleavewordlist";/*
																 * 获取留言列表
																 */
	public static final String GETPRODUCTSEARCH = "getProductSearch";/* 产品搜索 */
	public static final String GETDYDINFO = "getDydInfo";/* 行为记录 */
	public static final String SHOWDYDINFOLIST = "showdydinfolist"; /*左侧商品列表*/
	public static final String GETRECEIVAREA = "getReceivArea";/* 获取运送范围 */

	/**
	 * One client for the whole app; setUserAgent in augmentParams changes it for every caller, not
	 * just the current request.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Fixed at five threads, so at most five requests run at once and the rest wait in the pool's
	 * queue.
	 */
	private static ThreadPoolExecutor mixPool;
	/**
	 * Overwritten by each augmentParams call while a location manager exists; it holds whatever
	 * the last lookup returned, possibly null.
	 */
	private static Location loc;
	private static LocationListener locationListener;
	/**
	 * Stays null on devices without the network location feature; augmentParams checks for that
	 * before asking for a location.
	 */
	private static LocationManager locationManager;

	static {
		// The cookie store is attached before any request is sent, so cookies the server sets are
		// sent back on later requests through this client.
		client.setCookieStore(new DHotelPersistentCookieStore(DHotelApplication.getContext()));
		mixPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
		// The pool replaces the client's own executor, so all requests from this class run on
		// these five threads.
		client.setThreadPool(mixPool);
		Context context = DHotelApplication.getContext();
		if (context.getPackageManager().hasSystemFeature("android.hardware.location.network")) { // only when network location is available
			locationManager = (LocationManager) context.getSystemService(
					Context.LOCATION_SERVICE);
		}
	}

	/**
	 * Cancels requests that were sent with this same Context; passing true lets requests that are
	 * already running be interrupted.
	 */
	public static void cancelRequests(Context context) {
		client.cancelRequests(context, true);
	}

	/**
	 * No handler is given, so the caller never sees the response of this request.
	 */
	public static void post(Context context, String urlString, DHotelRequestParams p) {
		post(context, urlString, p, null);
	}

	/**
	 * Params are null here, so augmentParams builds a fresh params object and the device fields
	 * are still sent.
	 */
	public static void post(Context context, String urlString, DHotelResponseHandler t) {
		post(context, urlString, null, t);
	}

	/**
	 * The handler receives the key and the caller's params before augmentParams runs; when p is
	 * null the handler gets null while a newly built params object goes to the server.
	 */
	public static void post(Context context, String urlString, DHotelRequestParams p, DHotelResponseHandler t) {
		if (t != null) {
			t.setExtraData(urlString, p);
		}
		// Java evaluates arguments left to right, so the URL is resolved before the params are
		// augmented.
		client.post(context, getAbsoluteUrl(urlString), augmentParams(urlString, p), t);
	}

	/**
	 * Adds the common fields to p in place and returns that same object, or a new one when p is
	 * null, so a caller's params object is changed by this call.
	 */
	public static DHotelRequestParams augmentParams(String urlString, DHotelRequestParams p) {
		if (p == null) {
			p = new DHotelRequestParams();
		}
		Utils.getNumFromTel();
		// This sets the user agent on the shared client, so it applies to every request sent
		// afterwards, including ones from other threads.
		client.setUserAgent(Utils.network_type);
		if (apivcode.length() > 0) {
			// The value is cut before its last character, e.g. "12345" would be sent as "1234".
			p.put("apivcode", apivcode.substring(0, apivcode.length() - 1));
		}
		p.put("imei", Utils.imei);
		p.put("imsi", Utils.imsi);
		p.put("clientid", Utils.uid);
		p.put("tenantid", Utils.channel);
		// An empty token means nothing session-related is sent; otherwise token and userid are
		// added only for GETMSG, SHOWMSGINFO and SHOWLEAVEWORD, and userid is sent as "0" when
		// none is stored.
		String token = Myshared.getString("token", "");
		if (!token.equals("")) {
			if (GETMSG.equals(urlString) || SHOWMSGINFO.equals(urlString) ||
					SHOWLEAVEWORD.equals(urlString)) {
				p.put("token", token);
				p.put("userid", Myshared.getInt("userid", 0) + "");
			}
		}

		Utils.Log("food", "clientid = " + Utils.uid + " tenantid = " + Utils.channel);
		p.put("apkversion", Utils.cversion);
		
		p.put("appversion", Utils.versionName);
		p.put("packagename", Utils.packagename);
		p.put("networking", Utils.network_type);
		p.put("device", Utils.device);
		p.put("manufacturer", Utils.manufacturer);
		p.put("sysversion", Utils.version_release);
		p.put("systype", "android");
		// Only the operator and app name are URL-encoded as UTF-8 before being added; the other
		// values go in unchanged.
		p.put("operators", Utils.Utf8URLencode(Utils.operator));
		p.put("resolution", Utils.screen);
		p.put("mac", Utils.mac);
		p.put("appname", Utils.Utf8URLencode(Utils.appname));
		p.put("signature", Utils.signature);
		p.put("unpackid", Utils.unpackid);
		if (locationManager != null) {
			// Reads only the last cached fix from the network provider and requests no new one, so
			// the value may be old or null.
			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (loc != null) {
				// Longitude comes first, e.g. longitude 116.4 and latitude 39.9 give "116.4,39.9".
				p.put("xylocation", loc.getLongitude() + "," + loc.getLatitude());
			}
		}
		return p;
	}

	/**
	 * Compares the key against the constants one by one; INIT and UPDATE return fixed absolute
	 * URLs, other matched keys get BASE_URL + "app/" in front of their path, and an unmatched key
	 * is returned unchanged. A null key matches no branch and comes back as null.
	 */
	private static String getAbsoluteUrl(String urlString) {
		String s = "";
		if (INIT.equals(urlString)) {
			s = "http://m.qy.shopserver.example/web/info_openPic.do";
			return s;
		} else if (PRODUCTLIST.equals(urlString)) {
			s = "productlist.do";
		} else if (ADVLIST.equals(urlString)) {
			s = "advlist.do";
		} else if (SHOWPRODUCTINFO.equals(urlString)) {
			s = "showproductinfo.do";
		} else if (UPDATE.equals(urlString)) {
			s = "http://api.mb.shopserver.example/app/updateversion.do";
			return s;
		} else if (LOGIN.equals(urlString)) {
			s = "login.do";
		} else if (GETPASS.equals(urlString)) {
			s = "getpasswordquestion.do";
		} else if (REGIST.equals(urlString)) {
			s = "reguser.do";
		} else if (SMSREGIST.equals(urlString)) {
			s = "smsReg.do";
		} else if (SMSGETAUTHCODE.equals(urlString)) {
			s = "smsGetAuthcode.do";
		} else if (SMSCHECKAUTHCODE.equals(urlString)) {
			s = "checkAuthcode.do";
		} else if (SMSBIND.equals(urlString)) {
			s = "smsBind.do";
		} else if (SMSBINDOLDUSER.equals(urlString)) {
			s = "bindOldUser.do";
		} else if (SMSCONFIRMREG.equals(urlString)) {
			s = "smsConfirmReg.do";
		} else if (SMSCHECKUSER.equals(urlString)) {
			s = "checkUser.do";
		} else if (SMSUPDATEPASS.equals(urlString)) {
			s = "smsUpdatePass.do";
		} else if (CHECKAUTHCODEBYPHONE.equals(urlString)) {
			s = "checkAuthcodeByPhone.do";
		} else if (SMUPDATEPASS.equals(urlString)) {
			s = "updatePass.do";
		} else if (ANSWERISRIGHI.equals(urlString)) {
			s = "getpasswordisright.do";
		} else if (UPDATEPASS.equals(urlString)) {
			s = "updatepassword.do";
		} else if (GetPassSet.equals(urlString)) {
			s = "updatepasswordset.do";
		} else if (SPREAD.equals(urlString)) {
			s = "advlist.do";
		} else if (CATEGORYLIST.equals(urlString)) {
			s = "categorylist.do";
		} else if (GETORDERLIST.equals(urlString)) {
			s = "getorderlist.do";
		} else if (GETSHOPLIST.equals(urlString)) {
			s = "getshoplist.do";
		} else if (UPDATESHOPID.equals(urlString)) {
			s = "updateshopid.do";
		} else if (INSTRUCTION.equals(urlString)) {
			s = "getcorpInfodetail.do";
		} else if (FAVORITESLIST.equals(urlString)) {
			s = "favoriteslist.do";
		} else if (REMOVEFAVORITE.equals(urlString)) {
			s = "removefavorite.do";
		} else if (SAVELEAVEWORD.equals(urlString)) {
			s = "saveleaveword.do";
		} else if (ORDERDETAIL.equals(urlString)) {
			s = "showorderinfo.do";
		} else if (CANCELORDER.equals(urlString)) {
			s = "cancelorder.do";
		} else if (ATTRVALUELIST.equals(urlString)) {
			s = "attrvaluelist.do";
		} else if (ATTRPRICE.equals(urlString)) {
			s = "attrprice.do";
		} else if (SAVEADDRESS.equals(urlString)) {
			s = "saveorderaddress.do";
		} else if (GETRECEIVAREA.equals(urlString)) {
			s = "getReceivArea.do";
		} else if (CHECKINVENTORY.equals(urlString)) {
			s = "checkInventory.do";
		} else if (REMOVEADDRESS.equals(urlString)) {
			s = "removeorderaddress.do";
		} else if (UPDATEDDRESS.equals(urlString)) {
			s = "updateorderaddress.do";
		} else if (REMOVEORDER.equals(urlString)) {
			s = "removeorder.do";
		} else if (GETMSG.equals(urlString)) {
			s = "getmsglist.do";
		} else if (GETGGLIST.equals(urlString)) {
			s = "getfsgglist.do";
		} else if (GETGGLISTSD.equals(urlString)) {
			s = "getgglist.do";
		} else if (SHOWMSGINFO.equals(urlString)) {
			s = "showmsginfo.do";
		} else if (GOTADDRESSLIST.equals(urlString)) {
			s = "getorderaddresslist.do";
		} else if (GETPAYPATHLIST.equals(urlString)) {
			s = "getpaypathlist.do";
		} else if (GETFREIGHTACTIVITY.equals(urlString)) {
			s = "getFreightActivity.do";
		} else if (SHOPPAYCONFIG.equals(urlString)) {
			s = "shoppayconfig.do";
		} else if (MBCONFIG.equals(urlString)) {
			s = "mbconfig.do";
		} else if (PROMOTIONSLIST.equals(urlString)) {
			s = "promotionslist.do";
		} else if (SHOWPROMOTIONS.equals(urlString)) {
			s = "showpromotions.do";
		} else if (SAVEFAVORITE.equals(urlString)) {
			s = "savefavorite.do";
		} else if (SAVEORDER.equals(urlString)) {
			s = "saveorder.do";
		} else if (TFTADDORDER.equals(urlString)) {
			s = "tftaddorder.do";
		} else if (SHARE.equals(urlString)) {
			s = "share.do";
		} else if (SHOWLEAVEWORD.equals(urlString)) {
			s = "showleaveword.do";
		} else if (SHOWDYDINFO.equals(urlString)) {
			s = "showdydinfo.do";
		} else if (GETTZWLIST.equals(urlString)) {
			s = "gettzwlist.do";
		} else if (SHOWMENU.equals(urlString)) {
			s = "showmenu.do";
		} else if (GETPAGELIST.equals(urlString)) {
			s = "getpagelist.do";
		} else if (SHOWPAGEINFO.equals(urlString)) {
			s = "showpageinfo.do";
		} else if (GETPAGECATEGORYLIST.equals(urlString)) {
			s = "getpagecategorylist.do";
		} else if (GETLEAVEWORDLIST.equals(urlString)) {
			s = "getleavewordlist.do";
		} else if (GETPRODUCTSEARCH.equals(urlString)) {
			s = "getProductSearch.do";
		} else if (GETDYDINFO.equals(urlString)) {
			s = "getDydInfo.do";
		} else if(SHOWDYDINFOLIST.equals(urlString)){
			s="showdydinfolist.do";
		}else {
			// Keys not listed above, such as a full URL passed by the caller, are used as the
			// request URL without the BASE_URL prefix.
			return urlString;
		}
		// For example, CATEGORYLIST becomes BASE_URL + "app/categorylist.do".
		s = BASE_URL + "app/" + s;
		Utils.Log("url=============================", s);
		return s;
	}

}
