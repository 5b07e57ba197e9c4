/*
 * Starts the push server's stand-in: Debian's prosody with stubs/prosody/prosody.cfg.lua
 * (client port 6222 on 127.0.0.1). It is stopped when the JVM exits.
 */
package stubs;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Prosody {

	private static Process process;

	public static synchronized void start() throws Exception {
		if (process != null || listening()) {
			return;
		}
		new File("/tmp/dhotel-prosody/data").mkdirs();
		String config = new File(System.getProperty("stubs.dir", "stubs"), "prosody/prosody.cfg.lua")
				.getAbsolutePath();
		process = new ProcessBuilder("prosody", "--config", config, "-F").inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (int i = 0; i < 100 && !listening(); i++) {
			Thread.sleep(100);
		}
		if (!listening()) {
			throw new IllegalStateException("prosody did not start on port 6222");
		}
	}

	private static boolean listening() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 6222), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
