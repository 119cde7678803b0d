/*
 * SiteServer: the small working replacement of the CXN site server, which cannot be had here.
 * It serves one site folder to the app's RestClient:
 *
 *   site.properties   site_code (the real code a NEW site takes), session_seconds (how long a
 *                     sync session runs before its data is ready, default 0)
 *   users.properties  one user a line: name=password,public key,PIN
 *   package/          the screen files, zipped on each request into mvxml.zip (files at the root)
 *   app.sql, data.sql the data script: app.sql with its placeholders filled in, then data.sql
 *
 * Start: java stubs/site-server/SiteServer.java <port> <site folder>   (port 0: any free port)
 *
 * Every request is a POST to <site URL>/<path> with form parameters user, password and key;
 * a wrong one is answered 403.
 *   /mvxml   the package as mvxml.zip
 *   /sync    starts a sync session; also takes session (the app's last session id), app_version,
 *            package_version, platform and messages (id,payload|id,payload...), which it appends
 *            to messages.log in the site folder; answers OK
 *   /status  the session's status: running\n, then completed\n once its data script is ready
 *   /data    the session's data script (SQL statements ending in ';')
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SiteServer {

	static class Session {
		final int id;
		volatile String script;

		Session(int id) {
			this.id = id;
		}
	}

	private final Path site;
	private final Properties config = new Properties();
	private final Properties users = new Properties();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final AtomicInteger lastSession = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 100000));

	SiteServer(Path site) throws IOException {
		this.site = site;
		try (FileInputStream in = new FileInputStream(site.resolve("site.properties").toFile())) {
			config.load(in);
		}
		try (FileInputStream in = new FileInputStream(site.resolve("users.properties").toFile())) {
			users.load(in);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java SiteServer.java <port> <site folder>");
			System.exit(2);
		}
		SiteServer server = new SiteServer(Path.of(args[1]));
		HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		http.createContext("/", server::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		System.out.println("SiteServer listening on port " + http.getAddress().getPort()
				+ " for site " + server.config.getProperty("site_code"));
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			String[] user = users.getProperty(String.valueOf(p.get("user")), "").split(",", 3);
			if (user.length < 3 || !user[0].equals(p.get("password")) || !user[1].equals(p.get("key"))) {
				log(path + " " + p.get("user") + ": forbidden");
				send(ex, 403, "Forbidden\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String name = p.get("user");
			Session session = sessions.get(name);
			if (path.endsWith("/mvxml")) {
				log(path + " " + name);
				send(ex, 200, zip(site.resolve("package")));
			} else if (path.endsWith("/sync")) {
				session = new Session(lastSession.incrementAndGet());
				sessions.put(name, session);
				log(path + " " + name + ": session " + session.id + " (last " + p.get("session") + "), app "
						+ p.get("app_version") + ", package " + p.get("package_version") + ", platform "
						+ p.get("platform"));
				String queue = p.get("messages");
				if (queue != null && !queue.isEmpty()) {
					store(name, queue.split("\\|"));
				}
				prepare(session, user[2], user[1]);
				send(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/status") && session != null) {
				String status = session.script == null ? "running\n" : "completed\n";
				log(path + " " + name + ": session " + session.id + " " + status.trim());
				send(ex, 200, status.getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/data") && session != null && session.script != null) {
				log(path + " " + name + ": session " + session.id);
				send(ex, 200, session.script.getBytes(StandardCharsets.UTF_8));
			} else {
				log(path + " " + name + ": not found");
				send(ex, 404, "Not found\n".getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Builds the session's data script in the background; the session is completed once it is set.
	 */
	private void prepare(Session session, String pin, String key) {
		new Thread(() -> {
			try {
				Thread.sleep(1000L * Integer.parseInt(config.getProperty("session_seconds", "0")));
				session.script = read("app.sql")
						.replace("${SITE_CODE}", config.getProperty("site_code").replace("'", "''"))
						.replace("${SESSION_ID}", String.valueOf(session.id))
						.replace("${PIN_HASH}", String.valueOf(crc32(pin) ^ crc32(key)))
						.replace("${NOW}", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
						+ "\n" + read("data.sql");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	/**
	 * Appends the received messages to messages.log in the site folder.
	 */
	private synchronized void store(String name, String[] queue) throws IOException {
		StringBuilder lines = new StringBuilder();
		for (String message : queue) {
			log("message from " + name + ": " + message);
			lines.append(name).append(": ").append(message).append('\n');
		}
		Files.writeString(site.resolve("messages.log"), lines, StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private String read(String name) throws IOException {
		Path file = site.resolve(name);
		return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
	}

	private static byte[] zip(Path dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace('\\', '/')));
				zip.write(Files.readAllBytes(file));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * NixCRC32 as the app computes it: reflected polynomial 0xEDB88320, seed 0, no final inversion,
	 * the result taken as a signed int; 0 for an empty string.
	 */
	static int crc32(String s) {
		long crc = 0;
		if (s == null || s.isEmpty()) {
			return 0;
		}
		long[] table = new long[256];
		for (int i = 0; i < 256; i++) {
			long c = i;
			for (int x = 8; x > 0; x--) {
				c = (c & 1) == 1 ? 0xEDB88320L ^ (c >> 1) : c >> 1;
			}
			table[i] = c;
		}
		for (byte b : s.getBytes()) {
			crc = ((long) (int) crc >> 8 & 0xFFFFFFFFL) ^ table[(int) ((crc ^ b) & 0xFF)];
		}
		return (int) crc;
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		for (String part : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void log(String line) {
		System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + line);
	}
}
