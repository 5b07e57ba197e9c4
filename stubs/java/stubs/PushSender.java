/*
 * Stand-in for the push server's console: sends one notification IQ
 * (<notification xmlns="androidpn:iq:notification">) through prosody to a registered user, as
 * the push server would. Command line: PushSender USERNAME key=value ... (title=, message=,
 * packagename=, showlocation=, infotype=, ...).
 */
package stubs;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;

public class PushSender {

	private static final String DOMAIN = "xmpp.example";
	private static final String CONSOLE = "console";
	private static final String PASSWORD = "console-password";

	public static void main(String[] args) throws Exception {
		Map<String, String> fields = new LinkedHashMap<>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			fields.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		send(args[0], fields);
		System.out.println("sent to " + args[0] + ": " + fields);
	}

	/** Sends the fields to USERNAME@xmpp.example/AndroidpnClient and waits for its answer. */
	public static void send(String username, Map<String, String> fields) throws Exception {
		XMPPTCPConnection conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setXmppDomain(DOMAIN).setHost(DOMAIN).setPort(6222)
				.setSecurityMode(SecurityMode.disabled).setResource("console").build());
		conn.connect();
		try {
			try {
				AccountManager accounts = AccountManager.getInstance(conn);
				accounts.sensitiveOperationOverInsecureConnection(true);
				accounts.createAccount(Localpart.from(CONSOLE), PASSWORD);
			} catch (Exception alreadyRegistered) {
				// the console's account is kept by prosody
			}
			conn.login(CONSOLE, PASSWORD);
			Notification iq = new Notification(fields);
			iq.setType(IQ.Type.set);
			iq.setTo(JidCreate.fullFrom(username + "@" + DOMAIN + "/AndroidpnClient"));
			conn.sendIqRequestAndWaitForResponse(iq);
		} finally {
			conn.disconnect();
		}
	}

	private static class Notification extends IQ {
		private final Map<String, String> fields;

		Notification(Map<String, String> fields) {
			super("notification", "androidpn:iq:notification");
			this.fields = fields;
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
