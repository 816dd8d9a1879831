/*
 * STAND-IN, not the real thing: a small replacement for the REST back end that the SDK
 * (ServiceApiImpl) talks to, which can't be had here. It listens on loopback only, reads its
 * catalogue (accounts, users, stations, vehicles and their boxes, assignations, FAQ, damage
 * definitions) from backend-data.json on the class path, and keeps tokens, reservations,
 * transactions and uploaded pictures in memory. Bookings.java holds the reservation rules.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {

	private static final String API = "rest/2.0/private/";
	private static final String PICTURES = "pictures/";

	/** An error answer: the code the client branches on, a message, and the payload that code needs. */
	static final class Refused extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;
		final JSONObject result;

		Refused(int code, String message) {
			this(code, message, null);
		}

		Refused(int code, String message, JSONObject result) {
			super(message);
			this.code = code;
			this.result = result;
		}
	}

	private static final class Token {
		final String value = UUID.randomUUID().toString();
		final JSONObject user;
		final Instant expiry = Instant.now().plus(1, ChronoUnit.DAYS);

		Token(JSONObject user) {
			this.user = user;
		}
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final JSONObject data;
	private final Map<String, JSONObject> usersByLogin = new HashMap<>();
	private final Map<String, Token> tokens = new HashMap<>();
	private final Set<String> knownDevices = new HashSet<>();
	private final Map<String, byte[]> pictures = new HashMap<>();
	private final Bookings bookings;

	private Backend(int port) throws IOException, JSONException {
		try (InputStream in = Backend.class.getResourceAsStream("backend-data.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			usersByLogin.put(users.getJSONObject(i).getString("login").toLowerCase(), users.getJSONObject(i));
		bookings = new Bookings(data);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts the server on the given loopback port; 0 takes a free one. */
	public static Backend start(int port) throws IOException {
		try {
			return new Backend(port);
		} catch (JSONException e) {
			throw new IOException("backend-data.json", e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** What ServiceApiImpl.serverUrl() must return: it ends with "/" and "rest/2.0/private/..." is appended to it. */
	public String baseUrl() {
		String host = server.getAddress().getAddress().getHostAddress();
		return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port() + "/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Manual run: java -cp target/test-classes:&lt;android-all jar&gt; stubs.backend.Backend [port] */
	public static void main(String[] args) throws IOException {
		Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Back end stand-in listening at " + backend.baseUrl());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			int api = path.indexOf(API);
			int pic = path.indexOf(PICTURES);
			if (api >= 0) {
				String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + path.substring(0, api);
				Map<String, String> params = params(exchange);
				String name = path.substring(api + API.length());
				if (name.equals("damagePicture")) {
					byte[] image;
					synchronized (this) {
						image = validToken(params.get("token")) == null ? null : pictures.get(params.get("damageUuid"));
					}
					send(exchange, image == null ? 404 : 200, "image/jpeg", image);
				} else {
					String body;
					synchronized (this) {
						body = answer(name, params, base);
					}
					send(exchange, body == null ? 404 : 200, "application/json; charset=utf-8",
							body == null ? null : body.getBytes(StandardCharsets.UTF_8));
				}
			} else if (pic >= 0) {
				byte[] image = picture(path.substring(pic + PICTURES.length()));
				send(exchange, image == null ? 404 : 200, "image/png", image);
			} else {
				send(exchange, 404, "text/plain", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", null);
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** Query parameters (UTF-8) and the POST body: a form in its declared charset (ISO-8859-1 by default) or multipart. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		form(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, params);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int boundary = type.indexOf("boundary=");
		if (type.toLowerCase().startsWith("multipart/") && boundary > 0)
			multipart(new String(body, StandardCharsets.ISO_8859_1), "--" + type.substring(boundary + 9).split(";")[0].replace("\"", "").trim(), params);
		else {
			int cs = type.toLowerCase().indexOf("charset=");
			Charset charset = cs < 0 ? StandardCharsets.ISO_8859_1 : Charset.forName(type.substring(cs + 8).split(";")[0].trim());
			form(new String(body, StandardCharsets.ISO_8859_1), charset, params);
		}
		return params;
	}

	private static void form(String text, Charset charset, Map<String, String> params) {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
			params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
		}
	}

	/**
	 * Multipart body read byte for byte as ISO-8859-1 text. A part with a file name is kept under
	 * "file" (its bytes) and "fileName"; any other part under its own name.
	 */
	private static void multipart(String body, String boundary, Map<String, String> params) {
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0) continue;
			String headers = part.substring(0, headersEnd);
			String content = part.substring(headersEnd + 4);
			if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (fileName != null) {
				params.put("fileName", fileName);
				params.put("file", content);
			} else if (name != null)
				params.put(name, content);
		}
	}

	private static String attribute(String headers, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	/** The JSON answer of one endpoint, or null for an unknown one. */
	private String answer(String name, Map<String, String> p, String base) throws JSONException {
		boolean authenticated = false;
		JSONObject result;
		JSONObject token = null;
		try {
			switch (name) {
				case "authenticate":
				case "authenticateToken":
					result = authenticate(p, name.equals("authenticateToken"));
					token = result.getJSONObject("token");
					break;
				case "secretQuestion":
					result = new JSONObject().put("secretQuestion", known(p.get("login")).getString("secretQuestion"));
					break;
				case "resetPassword":
					resetPassword(known(p.get("login")), p.get("secretResponse"));
					result = null;
					break;
				default:
					Token t = validToken(p.get("token"));
					if (t == null) throw new Refused(703, "Your session has expired, please log in again.");
					authenticated = true;
					result = call(name, t.user, p, base);
					if (result == Bookings.UNKNOWN) return null;
			}
		} catch (Refused refused) {
			return envelope(authenticated || refused.code == 901 || refused.code == 1600 || refused.code == 1502,
					refused.code, refused.getMessage(), null, refused.result);
		}
		return envelope(true, 0, "", token, result);
	}

	private JSONObject call(String name, JSONObject user, Map<String, String> p, String base) throws Refused, JSONException {
		switch (name) {
			case "faqs":
				return new JSONObject().put("faqs", new JSONObject().put("faq", data.getJSONArray("faqs")));
			case "damagesDefinition":
				return damageDefinitions();
			case "upload":
				String file = p.get("fileName");
				if (file == null || p.get("file") == null) throw new Refused(33, "No picture received.");
				pictures.put(file.endsWith(".jpg") ? file.substring(0, file.length() - 4) : file,
						p.get("file").getBytes(StandardCharsets.ISO_8859_1));
				return null;
			default:
				return bookings.call(name, user, p, base);
		}
	}

	private String envelope(boolean authenticated, int error, String message, JSONObject token, JSONObject result) throws JSONException {
		JSONObject api = new JSONObject()
				.put("authenticated", authenticated)
				.put("serverError", new JSONObject().put("error", error).put("message", message).put("exception", false));
		if (token != null) api.put("token", token);
		if (result != null) api.put("result", result);
		return new JSONObject().put("keyzee-api", api).toString();
	}

	private Token validToken(String value) {
		Token t = value == null ? null : tokens.get(value);
		return t == null || t.expiry.isBefore(Instant.now()) ? null : t;
	}

	private JSONObject known(String login) throws Refused {
		JSONObject user = login == null ? null : usersByLogin.get(login.trim().toLowerCase());
		if (user == null) throw new Refused(1, "Unknown login.");
		return user;
	}

	private static boolean sameAnswer(JSONObject user, String answer) throws JSONException {
		return answer != null && answer.trim().equalsIgnoreCase(user.getString("secretAnswer").trim());
	}

	/**
	 * Login/password (or a known token, even an expired one), then the terms-and-conditions gate,
	 * then, for login/password only, the device binding with the secret answer.
	 */
	private JSONObject authenticate(Map<String, String> p, boolean byToken) throws Refused, JSONException {
		JSONObject user;
		if (byToken) {
			Token old = p.get("token") == null ? null : tokens.get(p.get("token"));
			if (old == null) throw new Refused(703, "Unknown session, please log in again.");
			user = old.user;
		} else {
			user = p.get("login") == null ? null : usersByLogin.get(p.get("login").trim().toLowerCase());
			if (user == null || !user.getString("password").equals(p.get("password")))
				throw new Refused(1, "Wrong login or password.");
		}
		if (user.optBoolean("blocked")) throw new Refused(1402, "This account is blocked, please call the call centre.");
		JSONObject account = Bookings.byId(data.getJSONArray("accounts"), user.getLong("accountId"));
		JSONObject tc = account.getJSONObject("tc");
		if (user.getLong("acceptedTcId") != tc.getLong("id")) {
			if (!String.valueOf(tc.getLong("id")).equals(p.get("userCurrentTcId")))
				throw new Refused(901, "Please accept the new terms and conditions.", new JSONObject().put("tc", tc));
			user.put("acceptedTcId", tc.getLong("id"));
		}
		String device = String.valueOf(p.get("deviceUuid"));
		if (!byToken) {
			if (!user.has("deviceUuid")) {
				user.put("deviceUuid", device).put("deviceChangeCount", 0);
			} else if (!user.getString("deviceUuid").equals(device)) {
				JSONObject question = new JSONObject().put("secretQuestion", user.getString("secretQuestion"));
				if (p.get("secretResponse") == null)
					throw new Refused(1600, "This is a new device: answer your secret question.", question);
				if (!sameAnswer(user, p.get("secretResponse")))
					throw new Refused(1502, "Wrong answer to the secret question.", question);
				user.put("deviceUuid", device).put("deviceChangeCount", user.getLong("deviceChangeCount") + 1);
			}
		}
		Token token = new Token(user);
		tokens.put(token.value, token);
		boolean newDevice = knownDevices.add(user.getLong("id") + "/" + device);
		String locale = p.get("locale");
		JSONObject serverUser = new JSONObject(user, new String[] { "id", "email", "firstName", "lastName", "login", "mobile",
				"phone", "role", "salutation", "tankCardConfidential", "timeZone", "utcLabel", "secretQuestion" })
				.put("locale", locale == null || locale.isEmpty() ? user.getString("locale") : locale)
				.put("firstConnection", !user.optBoolean("connectedOnce"))
				.put("account", new JSONObject(account, new String[] { "id", "name", "callCenterNumber" }))
				.put("tc", tc);
		user.put("connectedOnce", true);
		return new JSONObject()
				.put("user", serverUser)
				.put("token", new JSONObject().put("value", token.value).put("expirationDate", token.expiry.truncatedTo(ChronoUnit.SECONDS).toString()))
				.put("deviceDetails", new JSONObject().put("deviceBtMacAdress", p.getOrDefault("deviceBtMacAdress", ""))
						.put("deviceChangeCount", user.optLong("deviceChangeCount")))
				.put("propertiesUpdate", new JSONObject().put("damageUpdateAvailable", newDevice).put("faqUpdateAvailable", newDevice));
	}

	/** A right secret answer sets a new password; it would be sent to the user outside the app. */
	private void resetPassword(JSONObject user, String answer) throws Refused, JSONException {
		if (!sameAnswer(user, answer)) throw new Refused(29, "Wrong answer to the secret question.");
		user.put("password", UUID.randomUUID().toString().substring(0, 8));
	}

	private JSONObject damageDefinitions() throws JSONException {
		JSONObject d = data.getJSONObject("damageDefinitions");
		return new JSONObject()
				.put("definitionsId", new JSONObject().put("definitionId", d.getJSONArray("combinations")))
				.put("areaDefinitions", new JSONObject().put("areaDefinition", d.getJSONArray("areas")))
				.put("zoneDefinitions", new JSONObject().put("zoneDefinition", d.getJSONArray("zones")))
				.put("partDefinitions", new JSONObject().put("partDefinition", d.getJSONArray("parts")))
				.put("severityDefinitions", new JSONObject().put("severityDefinition", d.getJSONArray("severities")));
	}

	/** vehicle-&lt;id&gt;.png, vehicle-&lt;id&gt;-t.png (thumbnail) or logo-&lt;id&gt;.png: a solid image in the vehicle's colour. */
	private byte[] picture(String name) throws IOException, JSONException {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(vehicle|logo)-(\\d+)(-t)?\\.png").matcher(name);
		JSONObject vehicle = m.matches() ? Bookings.byId(data.getJSONArray("vehicles"), Long.parseLong(m.group(2))) : null;
		if (vehicle == null) return null;
		int rgb = Integer.parseInt(vehicle.getString("colour").substring(1), 16);
		return m.group(1).equals("logo") ? png(64, 64, rgb) : m.group(3) != null ? png(80, 50, rgb) : png(320, 200, rgb);
	}

	private static byte[] png(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < height; y++) {
				deflate.write(0);
				for (int x = 0; x < width; x++) {
					deflate.write(rgb >> 16);
					deflate.write(rgb >> 8);
					deflate.write(rgb);
				}
			}
		}
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", header.toByteArray());
		chunk(png, "IDAT", pixels.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] content) throws IOException {
		DataOutputStream out = new DataOutputStream(png);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(content);
		out.writeInt(content.length);
		out.writeBytes(type);
		out.write(content);
		out.writeInt((int) crc.getValue());
	}
}
