// Stand-in for the ad SDK's server (its real host is not in the tree): answers POST /sdk.php as HttpEngine and
// JsonProtocol expect, and serves the pictures, pages and APKs that the data file names under /files/.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Requests are gzip JSON {"KEY","ED","DATA","TIME_STAMP","VR"}; answers are gzip {"CODE":200,"DATA":...}.
 * KEY "ADVERTISE": DATA is the data file ads.json ({"ADS":[...],"RECOMMEND":[...]}), read on each request.
 * KEY "SENDUP": DATA {"TYPE","AD_ID","APP_ID","OP"} is recorded (OP 1 shown, 2 clicked, 5 installed, 6/7 downloaded).
 * ED (the RSA-encrypted device fingerprint) is not decrypted.
 */
public class AdServer {
	private static final Pattern KEY = Pattern.compile("\"KEY\":\"(\\w+)\"");
	private static final Pattern DATA = Pattern.compile("\"DATA\":(\\{[^{}]*\\})");
	private final File dir;
	private final HttpServer server;
	private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

	/** Usage: AdServer [folder holding ads.json and files/, default stubs/adserver] [port, default 80]. */
	public static void main(String[] args) throws IOException {
		AdServer s = start(new File(args.length > 0 ? args[0] : "stubs/adserver"),
				args.length > 1 ? Integer.parseInt(args[1]) : 80);
		System.out.println("ad server on port " + s.server.getAddress().getPort() + ", data " + new File(s.dir, "ads.json"));
	}

	public static AdServer start(File dir, int port) throws IOException {
		return new AdServer(dir, port);
	}

	private AdServer(File dir, int port) throws IOException {
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/sdk.php", this::api);
		server.createContext("/files/", this::file);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The SENDUP reports received so far, each its DATA object as JSON text. */
	public List<String> reports() {
		synchronized (reports) {
			return new ArrayList<String>(reports);
		}
	}

	private void api(HttpExchange ex) throws IOException {
		String request = new String(readAll(new GZIPInputStream(ex.getRequestBody())), StandardCharsets.UTF_8);
		Matcher m = KEY.matcher(request);
		String key = m.find() ? m.group(1) : null;
		System.out.println("POST /sdk.php " + key);
		String answer;
		if (key == null) {
			answer = "{\"CODE\":400}";
		} else if ("ADVERTISE".equals(key)) {
			answer = "{\"CODE\":200,\"DATA\":" + new String(Files.readAllBytes(new File(dir, "ads.json").toPath()),
					StandardCharsets.UTF_8) + "}";
		} else if ("SENDUP".equals(key)) {
			Matcher data = DATA.matcher(request);
			String report = data.find() ? data.group(1) : "{}";
			reports.add(report);
			System.out.println("report " + report);
			answer = "{\"CODE\":200,\"DATA\":{}}";
		} else {
			answer = "{\"CODE\":404}";
		}
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
			gz.write(answer.getBytes(StandardCharsets.UTF_8));
		}
		send(ex, 200, zipped.toByteArray(), "application/octet-stream");
	}

	private void file(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		File f = new File(new File(dir, "files"), name);
		System.out.println("GET " + ex.getRequestURI().getPath());
		if (name.contains("/") || name.startsWith(".") || !f.isFile()) {
			send(ex, 404, new byte[0], "text/plain");
		} else {
			String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html"
					: "application/vnd.android.package-archive";
			send(ex, 200, Files.readAllBytes(f.toPath()), type);
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream is = in) {
			return is.readAllBytes();
		}
	}
}
