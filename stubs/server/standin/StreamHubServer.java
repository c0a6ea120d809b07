// A stand-in for the streaming service's API (http://streamhub.example/api/...), for tests and the
// start command. It serves, on 127.0.0.1, the JSON that ak.tvviet12.task.Transporter parses, from
// its own catalogue (catalogue.json beside it), and keeps accounts in memory (seed: demo/demo).
// Catalogue requests need a known user with its pass (or token); a bad login gets an empty list.
// Each /img/ path (the catalogue's pictures) answers a small PNG of one solid colour, made from the
// path, so that items look different; other paths outside /api/ answer 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamHubServer {

	private static final int PAGE_SIZE = 20;

	private final HttpServer http;
	private final JSONObject catalogue;
	private final Map<String, String> accounts = new ConcurrentHashMap<>();

	private StreamHubServer(int port) throws IOException, JSONException {
		try (InputStream in = StreamHubServer.class.getResourceAsStream("/standin/catalogue.json")) {
			catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		JSONObject seed = catalogue.getJSONObject("accounts");
		for (Iterator<String> it = seed.keys(); it.hasNext();) {
			String user = it.next();
			accounts.put(user, seed.getString(user));
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/api/", this::handle);
		http.createContext("/img/", this::picture);
		http.start();
	}

	/** Starts a server on 127.0.0.1; port 0 takes any free port. */
	public static StreamHubServer start(int port) {
		try {
			return new StreamHubServer(port);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("stand-in server can't start", e);
		}
	}

	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) {
		StreamHubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in streaming server at " + server.getUrl());
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Object reply;
		try {
			Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
			params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			reply = reply(exchange.getRequestURI().getPath().substring("/api/".length()), params);
			if (reply == null) {
				status = 404;
				reply = "{\"error\":1,\"message\":\"not found\"}";
			}
		} catch (JSONException | RuntimeException e) {
			status = 400;
			reply = "{\"error\":1,\"message\":\"bad request\"}";
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private void picture(HttpExchange exchange) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int hash = exchange.getRequestURI().getPath().hashCode() * 0x9E3779B9; // spreads similar paths apart
		int colour = Color.HSBtoRGB((hash >>> 24) / 256f, 0.6f, 0.6f + ((hash >>> 16) & 0xff) / 640f);
		for (int i = 0; i < 64 * 64; i++) {
			image.setRGB(i % 64, i / 64, colour);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		exchange.getResponseBody().write(png.toByteArray());
		exchange.close();
	}

	private JSONObject reply(String path, Map<String, String> q) throws JSONException {
		String user = q.getOrDefault("user", "");
		String pass = q.getOrDefault("pass", q.getOrDefault("token", ""));
		boolean ok = pass.equals(accounts.get(user));
		switch (path) {
		case "register":
			if (user.isEmpty() || pass.isEmpty()) {
				return result("user name and password are required");
			}
			return result(accounts.putIfAbsent(user, pass) == null ? null : "user name is taken");
		case "login":
			return result(ok ? null : "wrong user name or password");
		case "deactivate":
			return result(ok && accounts.remove(user, pass) ? null : "wrong user name or password");
		case "channel":
		case "vod":
		case "series":
		case "categories":
			return new JSONObject().put(path.toUpperCase(), ok ? list(path) : new JSONArray());
		case "tvod":
			return new JSONObject().put("VIDEO", ok ? recordings(q) : new JSONArray());
		case "schedule":
			return schedule(q.getOrDefault("channel", ""), ok);
		case "scheduleAll":
			JSONArray channels = new JSONArray();
			JSONObject programmes = catalogue.getJSONObject("programmes");
			for (Iterator<String> it = programmes.keys(); ok && it.hasNext();) {
				channels.put(schedule(it.next(), true));
			}
			return new JSONObject().put("DATE", catalogue.getString("date")).put("CHANNELS", channels);
		default:
			return null;
		}
	}

	private static JSONObject result(String error) throws JSONException {
		return new JSONObject().put("error", error == null ? 0 : 1).put("message", error == null ? "ok" : error);
	}

	/** A copy of a catalogue list, its paths made into URLs of this server. */
	private JSONArray list(String key) throws JSONException {
		JSONArray items = catalogue.getJSONArray(key);
		JSONArray out = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = new JSONObject(items.getJSONObject(i).toString());
			for (String field : new String[] { "THUMBAIL", "LINK" }) {
				item.put(field, url(item.optString(field, null)));
			}
			if (key.equals("vod")) {
				item.put("FILENAME", getUrl() + "/vod/" + item.getString("ID") + ".mp4");
			}
			out.put(item);
		}
		return out;
	}

	/** The recordings of a recordable channel, those whose name holds the search word, one page. */
	private JSONArray recordings(Map<String, String> q) throws JSONException {
		JSONArray out = new JSONArray();
		String name = q.getOrDefault("channel", "");
		JSONArray channels = catalogue.getJSONArray("channel");
		JSONObject channel = null;
		for (int i = 0; i < channels.length(); i++) {
			if (channels.getJSONObject(i).getString("NAME").equals(name)) {
				channel = channels.getJSONObject(i);
			}
		}
		JSONArray programmes = catalogue.getJSONObject("programmes").optJSONArray(name);
		if (channel == null || channel.getInt("RECORD") != 1 || programmes == null) {
			return out;
		}
		String word = q.getOrDefault("search", q.getOrDefault("keyword", "")).toLowerCase();
		int first = (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * PAGE_SIZE;
		for (int i = 0, found = 0; i < programmes.length(); i++) {
			String[] programme = programmes.getString(i).split(" ", 2);
			if (programme[1].toLowerCase().contains(word) && found++ >= first && out.length() < PAGE_SIZE) {
				out.put(new JSONObject().put("PROGRAMNAME", programme[1])
						.put("THUMBAIL", url(channel.getString("THUMBAIL")))
						.put("STARTTIME", catalogue.getString("date") + " " + programme[0])
						.put("FILENAME", getUrl() + "/record/" + channel.getInt("ID") + "/" + programme[0].replace(":", "") + ".mp4"));
			}
		}
		return out;
	}

	private JSONObject schedule(String channel, boolean ok) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray programmes = catalogue.getJSONObject("programmes").optJSONArray(channel);
		for (int i = 0; ok && programmes != null && i < programmes.length(); i++) {
			String[] programme = programmes.getString(i).split(" ", 2);
			list.put(new JSONObject().put("name", programme[1]).put("start_time", programme[0]));
		}
		return new JSONObject().put("CHANNELNAME", channel).put("DATE", catalogue.getString("date")).put("LIST", list);
	}

	private String url(String path) {
		return path != null && path.startsWith("/") ? getUrl() + path : path;
	}

	private static Map<String, String> params(String text) {
		Map<String, String> params = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
