/*
 * Stand-in for the NAS device's web API and for the name service that gives an Internet NAS its
 * port. It serves the folder named by the system property nas.root with one account, over plain
 * HTTP with a Basic challenge, and does the real work on the real files:
 *   api/login.php, api/dir_xml_s.php, api/download.php, api/img.php, api/dir_post.php (the NAS),
 *   getOptions?host=NAME (the name service).
 * img.php sends its bytes chunked, with no Content-Length, as a script that makes them does.
 * Run: java stub.NasServer ROOT USER PASSWORD NAS_NAME INTERNET_PORT LAN_ADDRESS
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Every request enters handle, which answers the name-service query without credentials and checks
 * all other paths against Basic credentials, where the expected password is the lowercase hex MD5
 * of the configured one rather than the password itself. NAS paths from the query or form are
 * resolved against the canonical form of the folder in the nas.root property, and any path that
 * canonicalizes outside it is treated as missing. The root is read from that property on every
 * request, so the property must be set before the first request arrives. dir_post.php reads the
 * whole multipart body into memory, picks add, upload, del, copy, move or rename from its type
 * part, and always replies 200 with either a successNO or an errorNo element. Any exception thrown
 * while handling becomes a 500 whose body is the exception text. startOnce records the started
 * state in the nas.started system property, so later calls in the same JVM start nothing.
 */
public class NasServer implements HttpHandler {
	static final String NO_SUCH_FILE = "201";
	static final String ALREADY_EXISTS = "202";
	static final String FAILED = "203";

	private final String mUser;
	private final String mPasswordMd5;
	private final String mNasName;
	private final int mInternetPort;

	public NasServer(String user, String password, String nasName, int internetPort) {
		mUser = user;
		mPasswordMd5 = md5(password);
		mNasName = nasName;
		mInternetPort = internetPort;
	}

	/**
	 * Serves the NAS and the name service on port 80 of every address of this machine, the NAS
	 * also on the Internet port, and announces the NAS on the LAN address. Once for a whole JVM:
	 * a second call finds it running.
	 */
	public static synchronized void startOnce(String user, String password, String nasName, int internetPort,
			String lanAddress) throws IOException {
		if (System.getProperty("nas.started") != null) {
			return;
		}
		NasServer handler = new NasServer(user, password, nasName, internetPort);
		for (int port : new int[] { 80, internetPort }) {
			HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
			server.createContext("/", handler);
			server.start();
		}
		LanAnnouncement.start(InetAddress.getByName(lanAddress), nasName, 80);
		System.setProperty("nas.started", "true");
	}

	public static void main(String[] args) throws IOException {
		System.setProperty("nas.root", args[0]);
		startOnce(args[1], args[2], args[3], Integer.parseInt(args[4]), args[5]);
		System.out.println("NAS " + args[3] + " serving " + args[0] + " on port 80 and " + args[4]);
	}

	static File root() {
		return new File(System.getProperty("nas.root"));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			if (path.equals("/getOptions")) {
				nameService(exchange, query.get("host"));
			} else if (!authorized(exchange)) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"NAS\"");
				send(exchange, 401, "");
			} else if (path.equals("/api/login.php")) {
				send(exchange, 200, "<article><result>000</result></article>");
			} else if (path.equals("/api/dir_xml_s.php")) {
				list(exchange, query.get("p"));
			} else if (path.equals("/api/download.php") || path.equals("/api/img.php")) {
				download(exchange, query.get("p"), path.equals("/api/img.php"));
			} else if (path.equals("/api/dir_post.php")) {
				post(exchange, query);
			} else {
				send(exchange, 404, "");
			}
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	/**
	 * The fourth line carries the port; a name it does not know has no port line.
	 */
	private void nameService(HttpExchange exchange, String host) throws IOException {
		if (mNasName.equals(host)) {
			send(exchange, 200, "Host: " + host + "<br>Status: online<br>Service: NAS<br>Port: " + mInternetPort);
		} else {
			send(exchange, 200, "Host: " + host + "<br>Status: unknown");
		}
	}

	private boolean authorized(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
		return pair.equals(mUser + ":" + mPasswordMd5);
	}

	/**
	 * A NAS path (always read from the root) to a file; null when it would leave the root.
	 */
	private static File resolve(String nasPath) throws IOException {
		File rootDir = root().getCanonicalFile();
		File file = new File(rootDir, nasPath == null ? "" : nasPath).getCanonicalFile();
		return file.toPath().startsWith(rootDir.toPath()) ? file : null;
	}

	private void list(HttpExchange exchange, String nasPath) throws IOException {
		File dir = resolve(nasPath);
		if (dir == null || !dir.isDirectory()) {
			send(exchange, 200, "<article><errorNo>" + NO_SUCH_FILE + "</errorNo><msg>No such folder: " + escape(nasPath)
					+ "</msg></article>");
			return;
		}
		StringBuilder xml = new StringBuilder("<article><result>000</result><content>");
		File[] files = dir.listFiles();
		for (File f : files) {
			xml.append("<data><name>").append(escape(f.getName())).append("</name><type>")
					.append(f.isDirectory() ? "dir" : "file").append("</type><size>")
					.append(f.isDirectory() ? 0 : f.length()).append("</size><mod>")
					.append(mode(f)).append("</mod></data>");
		}
		send(exchange, 200, xml.append("</content></article>").toString());
	}

	/**
	 * "drwxr-xr-x" and the like, from the file's own permission bits, whoever serves it.
	 */
	private static String mode(File f) throws IOException {
		return (f.isDirectory() ? "d" : "-") + PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
	}

	private void download(HttpExchange exchange, String nasPath, boolean chunked) throws IOException {
		File file = resolve(nasPath);
		if (file == null || !file.isFile()) {
			send(exchange, 404, "");
			return;
		}
		exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : chunked ? 0 : file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	private void post(HttpExchange exchange, Map<String, String> query) throws IOException {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		Map<String, String> fileNames = new HashMap<String, String>();
		parseMultipart(exchange, parts, fileNames);
		String type = text(parts.get("type"));
		File target = resolve(text(parts.get("p")));
		String error = null;
		if (target == null) {
			error = NO_SUCH_FILE;
		} else if (type.equals("add")) {
			error = target.exists() ? ALREADY_EXISTS : (target.mkdir() ? null : NO_SUCH_FILE);
		} else if (type.equals("upload")) {
			String name = query.containsKey("g") ? new String(Base64.getMimeDecoder().decode(query.get("g")), StandardCharsets.UTF_8)
					: fileNames.get("userfile");
			File file = target.isDirectory() ? resolve(text(parts.get("p")) + "/" + new File(name).getName()) : null;
			if (file == null || parts.get("userfile") == null) {
				error = NO_SUCH_FILE;
			} else {
				Files.write(file.toPath(), parts.get("userfile"));
			}
		} else if (!target.exists()) {
			error = NO_SUCH_FILE;
		} else if (type.equals("del")) {
			deleteTree(target.toPath());
		} else {
			File destination = type.equals("rename") ? resolve(text(parts.get("new_name")))
					: resolve(text(parts.get("new_path")) + "/" + target.getName());
			if (destination == null || !destination.getParentFile().isDirectory()) {
				error = NO_SUCH_FILE;
			} else if (destination.exists() || destination.toPath().startsWith(target.toPath())) {
				error = ALREADY_EXISTS;
			} else if (type.equals("copy")) {
				copyTree(target.toPath(), destination.toPath());
			} else if (type.equals("move") || type.equals("rename")) {
				error = target.renameTo(destination) ? null : FAILED;
			} else {
				error = FAILED;
			}
		}
		send(exchange, 200, error == null ? "<article><successNO>000</successNO></article>"
				: "<article><errorNo>" + error + "</errorNo></article>");
	}

	private static void deleteTree(Path path) throws IOException {
		try (Stream<Path> walk = Files.walk(path)) {
			for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(p);
			}
		}
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> walk = Files.walk(from)) {
			for (Path p : (Iterable<Path>) walk::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}

	/**
	 * Splits a multipart/form-data body into its parts by name, keeping the file names given.
	 */
	private static void parseMultipart(HttpExchange exchange, Map<String, byte[]> parts, Map<String, String> fileNames)
			throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(exchange.getRequestBody());
		String marker = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		byte[] boundary = ("--" + marker).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headerStart = start + boundary.length + 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			int next = indexOf(body, boundary, headerStart);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
			String name = attribute(headers, "name");
			byte[] content = new byte[next - 2 - (headerEnd + 4)];
			System.arraycopy(body, headerEnd + 4, content, 0, content.length);
			parts.put(name, content);
			String fileName = attribute(headers, "filename");
			if (fileName != null) {
				fileNames.put(name, fileName);
			}
			start = next;
		}
	}

	private static String attribute(String headers, String key) {
		int i = headers.indexOf(" " + key + "=\"");
		if (i < 0) {
			return null;
		}
		int from = i + key.length() + 3;
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static String text(byte[] part) {
		return part == null ? "" : new String(part, StandardCharsets.UTF_8);
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			exchange.getResponseBody().write(bytes);
		}
	}
}
