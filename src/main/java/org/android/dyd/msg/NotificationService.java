/*
 * Runs the push connection as a started service. The constructor builds the connectivity receiver,
 * the phone-state listener, a single-thread executor and the task helpers. onCreate reads the
 * device identifiers, loads connection settings from the raw resource named configure and saves
 * them to preferences, then creates the XmppManager and submits InitTask. Listeners are registered
 * and the connection opened only in startListening, and onDestroy undoes both and shuts the
 * executor down.
 */
package org.android.dyd.msg;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.weldelio.web.DHotelApplication;

import org.androidpn.client.ConnectivityReceiver;
import org.androidpn.client.Constants;
import org.androidpn.client.LogConfigurator;
import org.androidpn.client.InitTask;
import org.androidpn.client.ConnectTask;
import org.androidpn.client.DisconnectTask;
import org.androidpn.client.TaskSubmitter;
import org.androidpn.client.TaskTracker;
import org.androidpn.client.PhoneStateHandler;
import org.androidpn.client.XmppManager;

/**
 * This class is to manage the notification service and connections to the
 * server that is responsible to receive notifications and alerts from the
 * server
 */
public class NotificationService extends Service {

	public final static boolean testTag = false;

	private SharedPreferences              dholtePreferences = null;
	/** 取设备的id deviceid */
	public static String                   deviceId;
	/** 取设备的cpuid */
	public static String                   cpuId;

	private TelephonyManager               telephonyManager;

	private BroadcastReceiver              connectivityReceiver;
	private PhoneStateListener             phoneStateListener;
	/**
	 * With a single worker thread, tasks given to this executor run one at a time, in the order
	 * they were submitted.
	 */
	private ExecutorService                executorService;
	private TaskSubmitter                  taskSubmitter;
	private TaskTracker                    taskTracker;

	private SharedPreferences              preferences;

	private XmppManager                    xmppManager;

	// Configure Info
	private Properties                     configure;

	private String                         apiKey;
	private String                         xmppHost;
	private String                         xmppPort;

	static {
		LogConfigurator.configure(NotificationService.class);
		deviceId = "";
		cpuId = "";
	}

	public NotificationService() {
		this.connectivityReceiver = new ConnectivityReceiver(this);
		this.phoneStateListener = new PhoneStateHandler(this);
		this.executorService = Executors.newSingleThreadExecutor();
		this.taskSubmitter = new TaskSubmitter(this, this);
		this.taskTracker = new TaskTracker(this, this);
	}

	@Override
	public void onCreate() {
		// Identifiers are read before InitTask is submitted, so the static deviceId and cpuId are
		// already set by then.
		getNumFromTel();

		this.configure = loadProperties(this, "configure");
		// Missing keys fall back to built-in defaults, and the values are trimmed because property
		// values keep trailing spaces.
		this.apiKey = this.configure.getProperty("apiKey", "1234567890").trim();
		this.xmppHost = this.configure
				.getProperty("xmppHost", "xmpp.example").trim();
		this.xmppPort = this.configure.getProperty("xmppPort", "6222").trim();
		SharedPreferences sharedPre = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString("API_KEY", this.apiKey);
		editor.putString("XMPP_HOST", this.xmppHost);
		// A port that is not a number makes parseInt throw out of onCreate.
		editor.putInt("XMPP_PORT", Integer.parseInt(this.xmppPort));
		editor.commit();

		this.telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		this.xmppManager = new XmppManager(this);
		// The manager is also published through a static field, so code that does not hold this
		// service can reach it.
		Constants.xmppManager = this.xmppManager;

		taskSubmitter.submit(new InitTask(this));
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public void onDestroy() {
		// Remove event listeners
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		try {
			unregisterReceiver(connectivityReceiver);
		} catch (IllegalArgumentException notYetListening) {
			// destroyed before startListening registered it
		}

		xmppManager.destroy();
		executorService.shutdown();
	}

	/**
	 * Returning null means clients cannot bind, so the service runs only by being started.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onRebind(Intent intent) {
	}

	/**
	 * Returning true asks the system to call onRebind on later binds.
	 */
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Returns the Intent that starts the NotificationService.
	 * 
	 * @return the Intent
	 */
	public static Intent getIntent() {
		// Setting the package keeps the action from resolving to another app's service.
		return new Intent("org.android.dyd.msg.NotificationService")
				.setPackage(DHotelApplication.getContext().getPackageName());
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

	public TaskSubmitter getTaskSubmitter() {
		return taskSubmitter;
	}

	public TaskTracker getTaskTracker() {
		return taskTracker;
	}

	public XmppManager getXmppManager() {
		return xmppManager;
	}

	public SharedPreferences getSharedPreferences() {
		// The preferences are opened on first use and cached.
		if (preferences == null) {
			preferences = getSharedPreferences(DHotelApplication.PREFS_NAME,
					Context.MODE_PRIVATE);
		}
		return preferences;
	}

	public void connect() {
		taskSubmitter.submit(new ConnectTask(this));
	}

	public void disconnect() {
		taskSubmitter.submit(new DisconnectTask(this));
	}

	/**
	 * Registers for data-connection changes and connectivity broadcasts, then starts the XMPP
	 * connection.
	 */
	public static void startListening(NotificationService service) {
		// Bind event listeners
		service.telephonyManager.listen(service.phoneStateListener,
				PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		service.registerReceiver(service.connectivityReceiver, intentFilter);

		service.xmppManager.connect();
	}

	/**
	 * Shortcut to load a resource file.
	 * 
	 * @param context
	 *            the global application context.
	 * @param name
	 *            the name of the resource file to load
	 * @return the properties object representing the resource file
	 */
	public Properties loadProperties(Context context, String name) {
		Properties properties = new Properties();
		try {
			// getIdentifier returns 0 when no raw resource has that name, so openRawResource
			// throws and the catch returns empty properties; the callers' defaults then apply.
			int id = context.getResources().getIdentifier(name, "raw",
					context.getPackageName());
			InputStream in = context.getResources().openRawResource(id);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return properties;
	}

	/**
	 * Caches the device id and the CPU serial in the DHotel preferences, so each is looked up only
	 * while nothing is stored. A stored empty value counts as missing, so an empty cpuid is
	 * searched for again on the next call.
	 */
	public void getNumFromTel() {
		try {
			TelephonyManager telephoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			dholtePreferences = getSharedPreferences("DHotel", MODE_PRIVATE);

			SharedPreferences.Editor editor = dholtePreferences.edit();
			NotificationService.deviceId = dholtePreferences.getString("imei",
					"");
			if (NotificationService.deviceId == null
					|| NotificationService.deviceId.equals("")) {
				NotificationService.deviceId = telephoneManager.getDeviceId();
				editor.putString("imei", NotificationService.deviceId);
			}
			NotificationService.cpuId = dholtePreferences.getString("cpuid", "");
			if (NotificationService.cpuId == null
					|| NotificationService.cpuId.equals("")) {
				// 读取CPUID
				FileReader fr = new FileReader("/proc/cpuinfo");
				BufferedReader br = new BufferedReader(fr);
				try {
					String text = br.readLine();
					while (text != null) {
						// Takes the text after ": " on the first line that starts with Serial, so
						// "Serial : ab12" gives "ab12". A Serial line without ": " makes the index
						// throw, and the outer catch then skips the commit, so neither value is
						// saved.
						if (text.startsWith("Serial")) {
							NotificationService.cpuId = text.split(": ")[1]
									.trim();
							break;
						}
						text = br.readLine();
					}
				} finally {
					br.close();
				}
				// Blank or zero-filled serials are stored as empty.
				if (NotificationService.cpuId == null
						|| NotificationService.cpuId.trim().equals("")
						|| NotificationService.cpuId
								.equals("0000000000000000")) {
					NotificationService.cpuId = "";
				}
				editor.putString("cpuid", NotificationService.cpuId);
			}

			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
