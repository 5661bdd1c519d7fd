package tvservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Iterator;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replacement for the app's API, guide, logo and upgrade server, which can't be had here. It
 * listens on loopback only and computes every answer from its data file (stubs/server/tvservice.json)
 * and its clock:
 * <ul>
 * <li>POST /v1_0/logon: the request in the app's data mode (a mode byte, then AES/CTR when bit 1 is
 * set, then a length-prefixed deflate stream when bit 2 is set, all in base64); refuses a missing
 * deviceId or a wrong sign with {state:false,error:{message}}; offers the upgrade when the app's
 * "ver" is below latestVersion; else the account, serverTime, the config pointing at this server
 * and the channels. The answer goes back in the request's data mode.</li>
 * <li>GET /epg/yyyy/MM/yyyyMMdd: the guide of that day and the next, built from the schedules, as
 * base64 JSON {state:1,data:{streamId:{date:"SSSDDDtext|..."}}} (start minute and duration in 3 hex
 * digits, "@" for a newline).</li>
 * <li>GET /logos/name: the files of stubs/server/logos; GET /upgrade/yemao.apk: the upgrade file,
 * with its Content-Length.</li>
 * </ul>
 * Options (system properties): tvservice.port (0: any free port), tvservice.data,
 * tvservice.latestVersion, tvservice.upgradeFile.
 */
public class TvServiceServer {
	// The app's data-mode cipher and sign salt: the protocol both ends share.
	private static final byte[] AES_KEY = new byte[32];
	private static final byte[] AES_IV = {-15,-1,-13,-12, -11,-8,-9,-8, -7,-6,-5,-1, -3,-2,-6,-2 };
	private static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";

	private final HttpServer server;
	private final File dataFile;
	private final JSONObject data;
	private final File upgradeFile;
	/** Overrides the data file's latestVersion when not null. */
	public Integer latestVersion;
	/** The server's clock in milliseconds; 0 means the real time. */
	public long fixedTime;

	public TvServiceServer(int port, File dataFile, File upgradeFile) throws Exception {
		this.dataFile = dataFile;
		this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		this.upgradeFile = upgradeFile;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	/** Starts the server with the options given as system properties. */
	public static TvServiceServer startFromProperties() throws Exception {
		TvServiceServer s = new TvServiceServer(Integer.getInteger("tvservice.port", 0),
				new File(System.getProperty("tvservice.data", "stubs/server/tvservice.json")),
				new File(System.getProperty("tvservice.upgradeFile", "target/yemao-res.apk")));
		s.latestVersion = Integer.getInteger("tvservice.latestVersion");
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private long now() {
		return fixedTime != 0 ? fixedTime : System.currentTimeMillis();
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/v1_0/logon")) {
			byte[] body = readAll(exchange.getRequestBody());
			String text = new String(body, StandardCharsets.US_ASCII).replaceAll("\\s", "");
			byte[] request = Base64.getDecoder().decode(text);
			int mode = request[0];
			JSONObject answer = logon(new JSONObject(decode(request)));
			send(exchange, 200, Base64.getMimeEncoder().encode(encode(answer.toString(), mode)));
		} else if (path.startsWith("/epg/")) {
			Calendar day = Calendar.getInstance();
			day.setTime(new SimpleDateFormat("yyyyMMdd").parse(path.substring(path.lastIndexOf('/') + 1)));
			JSONObject guide = guide(data.getJSONObject("schedules"), day);
			send(exchange, 200, Base64.getEncoder().encode(guide.toString().getBytes(StandardCharsets.UTF_8)));
		} else if (path.startsWith("/logos/") && !path.contains("..")) {
			sendFile(exchange, new File(new File(dataFile.getParentFile(), "logos"), path.substring(7)));
		} else if (path.equals("/upgrade/yemao.apk")) {
			sendFile(exchange, upgradeFile);
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private JSONObject logon(JSONObject req) throws Exception {
		String deviceId = req.optString("deviceId", "");
		if (deviceId.isEmpty()) {
			return refuse("Unknown device");
		}
		if (!md5(deviceId + SIGN_SALT).equals(req.optString("sign"))) {
			return refuse("Invalid sign");
		}
		JSONObject answer = new JSONObject();
		int latest = latestVersion != null ? latestVersion : data.getInt("latestVersion");
		if (req.optInt("ver") < latest) {
			StringBuilder urls = new StringBuilder();
			JSONArray mirrors = data.getJSONArray("upgradeMirrors");
			for (int i = 0; i < mirrors.length(); i++) {
				String mirror = mirrors.getString(i);
				urls.append(i > 0 ? "," : "").append(mirror.startsWith("/") ? url() + mirror : mirror);
			}
			answer.put("upgrade", new JSONObject().put("url", urls).put("updateInfo", data.getString("updateInfo")));
		} else {
			String host = "127.0.0.1:" + server.getAddress().getPort();
			answer.put("userName", data.getString("userName"));
			answer.put("userPassword", data.getString("userPassword"));
			answer.put("serverTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now()));
			answer.put("config", new JSONObject().put("liveServer", host).put("stunServer", host)
					.put("logoServer", url()).put("epgServer", url() + "/epg")
					.put("officalEmail", data.getString("officalEmail")));
			answer.put("channels", data.getJSONArray("channels"));
		}
		return new JSONObject().put("state", true).put("data", answer);
	}

	private static JSONObject refuse(String message) throws Exception {
		return new JSONObject().put("state", false).put("error", new JSONObject().put("message", message));
	}

	private static JSONObject guide(JSONObject schedules, Calendar day) throws Exception {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		JSONObject data = new JSONObject();
		for (Iterator<String> ids = schedules.keys(); ids.hasNext(); ) {
			String id = ids.next();
			JSONArray items = schedules.getJSONArray(id);
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < items.length(); i++) {
				JSONArray item = items.getJSONArray(i);
				String[] start = item.getString(0).split(":");
				int minute = Integer.parseInt(start[0]) * 60 + Integer.parseInt(start[1]);
				text.append(i > 0 ? "|" : "").append(String.format("%03x%03x", minute, item.getInt(1)))
						.append(item.getString(2).replace("\n", "@"));
			}
			JSONObject days = new JSONObject();
			Calendar date = (Calendar) day.clone();
			for (int d = 0; d < 2; d++, date.add(Calendar.DATE, 1)) {
				days.put(dateFormat.format(date.getTime()), text.toString());
			}
			data.put(id, days);
		}
		return new JSONObject().put("state", 1).put("data", data);
	}

	private static String decode(byte[] request) throws Exception {
		int mode = request[0];
		byte[] tmp = Arrays.copyOfRange(request, 1, request.length);
		if ((mode & 1) != 0) {
			tmp = cipher(Cipher.DECRYPT_MODE).doFinal(tmp);
		}
		if ((mode & 2) != 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InflaterOutputStream inflater = new InflaterOutputStream(out)) {
				inflater.write(tmp, 4, tmp.length - 4);
			}
			tmp = out.toByteArray();
		}
		return new String(tmp, StandardCharsets.UTF_8);
	}

	private static byte[] encode(String text, int mode) throws Exception {
		byte[] tmp = text.getBytes(StandardCharsets.UTF_8);
		if ((mode & 2) != 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int length = tmp.length;
			out.write(new byte[] {(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)});
			try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
				deflater.write(tmp);
			}
			tmp = out.toByteArray();
		}
		if ((mode & 1) != 0) {
			tmp = cipher(Cipher.ENCRYPT_MODE).doFinal(tmp);
		}
		byte[] result = new byte[tmp.length + 1];
		result[0] = (byte) mode;
		System.arraycopy(tmp, 0, result, 1, tmp.length);
		return result;
	}

	private static Cipher cipher(int opmode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(opmode, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(AES_IV));
		return cipher;
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (file.isFile()) {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
