/*
 * Keeps one logged-in XMPP connection for the push service, with host, port and account read from
 * the service's preferences. On a connect with no stored username, it first registers a random
 * account and saves it, so later connects reuse that account. The static provider parses each
 * incoming notification IQ of type set into a field map; the IQ is then acknowledged with a result
 * IQ and rebroadcast as an intent with action ACTION. connect and disconnect are synchronized on
 * this manager.
 */
package org.androidpn.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.android.dyd.msg.NotificationService;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.IqData;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.IqProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;

/**
 * 推送客户端：第一次连接时注册账号并保存，登录后把收到的每条通知广播给 MessageReceiver
 */
public class XmppManager {

	private static final String TAG = "XmppManager";
	private static final String RESOURCE = "AndroidpnClient";
	private static final String ELEMENT = "notification";
	private static final String NAMESPACE = "androidpn:iq:notification";
	/**
	 * Every notification broadcast uses this exact action, so receivers must filter on it.
	 */
	private static final String ACTION = "org.android.dyd.msg.MessageReceiver";

	/** 通知中的字段与广播 extra 的对应，按字符串传 */
	private static final String[][] STRING_EXTRAS = { { "id", "NOTIFICATION_ID" },
			{ "apiKey", "NOTIFICATION_API_KEY" }, { "title", "NOTIFICATION_TITLE" },
			{ "message", "NOTIFICATION_MESSAGE" }, { "uri", "NOTIFICATION_URI" },
			{ "packagename", "NOTIFICATION_PACKAGENAME" }, { "tenantid", "NOTIFICATION_TENANTID" },
			{ "infoid", "NOTIFICATION_INFOID" }, { "createtime", "NOTIFICATION_CREATETIME" } };
	/** 按整数传的字段 (MessageReceiver 用 getIntExtra 读) */
	private static final String[][] INT_EXTRAS = { { "infotype", "NOTIFICATION_INFOTYPE" },
			{ "showlocation", "NOTIFICATION_SHOWLOCATION" },
			{ "promotiontype", "NOTIFICATION_PROMOTIONTYPE" }, { "userid", "NOTIFICATION_USERID" },
			{ "messageid", "NOTIFICATION_MESSAGEID" }, { "shopid", "NOTIFICATION_SHOPID" } };

	private final NotificationService notificationService;
	/**
	 * Set only after a successful login; disconnect clears it.
	 */
	private XMPPTCPConnection connection;

	static {
		// Registered once when the class loads. The parser stores each child element's text under
		// its element name, so unknown fields are kept and a repeated name keeps its last value.
		ProviderManager.addIQProvider(ELEMENT, NAMESPACE, new IqProvider<NotificationIQ>() {
			@Override
			public NotificationIQ parse(XmlPullParser parser, int initialDepth, IqData iqData,
					XmlEnvironment xmlEnvironment) throws IOException, XmlPullParserException {
				NotificationIQ iq = new NotificationIQ();
				while (true) {
					XmlPullParser.Event event = parser.next();
					if (event == XmlPullParser.Event.START_ELEMENT) {
						String name = parser.getName();
						// nextText also consumes the child's end tag, so the depth check only sees
						// the notification element's own end.
						iq.fields.put(name, parser.nextText());
					} else if (event == XmlPullParser.Event.END_ELEMENT
							&& parser.getDepth() == initialDepth) {
						return iq;
					}
				}
			}
		});
	}

	public XmppManager(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public synchronized void connect() {
		if (connection != null && connection.isAuthenticated()) {
			return;
		}
		SharedPreferences prefs = notificationService.getSharedPreferences();
		String host = prefs.getString("XMPP_HOST", "");
		try {
			// The stored host serves as both the XMPP domain and the server address; the port
			// falls back to 5222.
			XMPPTCPConnection conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration
					.builder().setXmppDomain(host).setHost(host)
					.setPort(prefs.getInt("XMPP_PORT", 5222))
					.setSecurityMode(SecurityMode.disabled).setResource(RESOURCE).build());
			conn.connect();
			String username = prefs.getString("XMPP_USERNAME", "");
			String password = prefs.getString("XMPP_PASSWORD", "");
			// No stored username means no account yet: username and password become random UUIDs
			// without dashes, 32 hex digits each.
			if (username.equals("")) {
				username = UUID.randomUUID().toString().replace("-", "");
				password = UUID.randomUUID().toString().replace("-", "");
				AccountManager accountManager = AccountManager.getInstance(conn);
				accountManager.sensitiveOperationOverInsecureConnection(true);
				accountManager.createAccount(Localpart.from(username), password);
				// Saved only after createAccount succeeds; if it throws, nothing is stored and the
				// next connect tries a new account.
				prefs.edit().putString("XMPP_USERNAME", username)
						.putString("XMPP_PASSWORD", password).commit();
			}
			// Registered before login so notifications sent right after authentication already
			// have a handler; the result IQ acknowledges each one.
			conn.registerIQRequestHandler(new AbstractIqRequestHandler(ELEMENT, NAMESPACE,
					IQ.Type.set, IQRequestHandler.Mode.async) {
				@Override
				public IQ handleIQRequest(IQ iq) {
					broadcast((NotificationIQ) iq);
					return IQ.createResultIQ(iq);
				}
			});
			conn.login(username, password);
			// Stays unchanged when any step above throws; the error is only logged.
			connection = conn;
		} catch (Exception e) {
			Log.e(TAG, "connect failed", e);
		}
	}

	public synchronized void disconnect() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	/** 在服务的线程上断开连接 */
	public void destroy() {
		notificationService.disconnect();
	}

	private void broadcast(NotificationIQ iq) {
		Intent intent = new Intent(ACTION);
		for (String[] extra : STRING_EXTRAS) {
			intent.putExtra(extra[1], iq.fields.get(extra[0]));
		}
		for (String[] extra : INT_EXTRAS) {
			String value = iq.fields.get(extra[0]);
			try {
				// Missing or non-numeric values become 0: " 12 " trims to 12, "abc" gives 0.
				intent.putExtra(extra[1], value == null ? 0 : Integer.parseInt(value.trim()));
			} catch (NumberFormatException e) {
				intent.putExtra(extra[1], 0);
			}
		}
		intent.putExtra("NOTIFICATION_FROM", String.valueOf(iq.getFrom()));
		intent.putExtra("PACKET_ID", iq.getStanzaId());
		notificationService.sendBroadcast(intent);
	}

	/** 推送服务器发来的通知 */
	private static class NotificationIQ extends IQ {

		/**
		 * HashMap order is unspecified, so the rebuilt XML may list fields in any order.
		 */
		final Map<String, String> fields = new HashMap<String, String>();

		NotificationIQ() {
			super(ELEMENT, NAMESPACE);
		}

		@Override
		protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
				IQChildElementXmlStringBuilder xml) {
			xml.rightAngleBracket();
			for (Map.Entry<String, String> field : fields.entrySet()) {
				xml.element(field.getKey(), field.getValue());
			}
			return xml;
		}
	}
}
