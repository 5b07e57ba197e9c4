/*
 * Stand-in for the shop's server (m.qy.shopserver.example, api.qy.shopserver.example and
 * api.mb.shopserver.example, port 80), which can't be had here. It answers from its data folder
 * (stubs/shop): settings.json, messages.json, the pictures in pics/ and the APK in apk/.
 * The code's host names reach it through stubs/hosts (-Djdk.net.hosts.file).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopServer {

	private final HttpServer server;
	private final File data;

	private ShopServer(File data, int port) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Serves the data folder on 127.0.0.1:80. */
	public static ShopServer start(File data) throws IOException {
		return new ShopServer(data, 80);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			Map<String, String> params = form(new String(
					exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (path.equals("/web/info_openPic.do")) {
				reply(exchange, "application/json", openPic(params).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/app/getmsglist.do")) {
				reply(exchange, "application/json", messages(params).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/app/updateversion.do")) {
				reply(exchange, "application/json", updateVersion(params).toString().getBytes(StandardCharsets.UTF_8));
			} else {
				File file = new File(data, path).getCanonicalFile();
				if (!file.getPath().startsWith(data.getCanonicalPath()) || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				reply(exchange, path.endsWith(".png") ? "image/png"
						: "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		}
	}

	/** The opening pictures and the app's start settings. */
	private JSONObject openPic(Map<String, String> params) throws Exception {
		JSONObject settings = settings();
		JSONArray pics = new JSONArray();
		String[] names = new File(data, "pics").list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				pics.put(new JSONObject().put("pic", "/pics/" + name));
			}
		}
		JSONObject init = new JSONObject(settings.getJSONObject("init").toString());
		JSONObject version = settings.getJSONObject("version");
		boolean update = settings.optBoolean("offerupdate") && newer(version, params);
		init.put("updateflag", String.valueOf(update));
		if (update) {
			init.put("forceupdate", String.valueOf(version.optBoolean("forceupdate")));
			init.put("memo", version.getString("memo"));
			init.put("updateurl", version.getString("updateurl"));
		}
		return new JSONObject().put("picfile", pics).put("init", init);
	}

	/** The messages newer than the posted requesttime, and the new requesttime. */
	private JSONObject messages(Map<String, String> params) throws Exception {
		long since = Long.parseLong(params.getOrDefault("requesttime", "0").trim());
		JSONArray all = new JSONArray(read("messages.json"));
		JSONArray list = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getLong("time") > since) {
				list.put(all.getJSONObject(i));
			}
		}
		long now = System.currentTimeMillis() / 1000;
		return new JSONObject().put("requesttime", String.valueOf(Math.max(now, since)))
				.put("getmsglist", list);
	}

	/** An update when the data's version is newer than the posted apkversion. */
	private JSONObject updateVersion(Map<String, String> params) throws Exception {
		JSONObject settings = settings();
		JSONObject version = settings.getJSONObject("version");
		JSONObject answer = new JSONObject().put("updateflag", newer(version, params))
				.put("server", settings.getJSONObject("init").optString("server", ""));
		if (newer(version, params)) {
			answer.put("title", version.getString("title")).put("memo", version.getString("memo"))
					.put("updateurl", version.getString("updateurl"));
		}
		return new JSONObject().put("updateversion", answer);
	}

	private static boolean newer(JSONObject version, Map<String, String> params) throws Exception {
		String posted = params.getOrDefault("apkversion", "").trim();
		return posted.isEmpty() || version.getInt("versioncode") > Integer.parseInt(posted);
	}

	private JSONObject settings() throws Exception {
		return new JSONObject(read("settings.json"));
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String body) {
		Map<String, String> params = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
