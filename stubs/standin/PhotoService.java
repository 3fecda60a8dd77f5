/*
 * main starts a plain and a TLS HttpServer on free loopback ports and hands each connection on the
 * proxy port to tunnel. tunnel reads the request head up to the blank line, then either answers
 * CONNECT and pipes bytes to the TLS server or replays the head to the plain one. Both servers
 * call handle, which picks an action by path suffix. The synchronized methods share the uploads
 * map, whose codes name storage folders code/index/name. download builds http urls from the
 * request's Host header, and a /files/ request is matched back to its stored file by file.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the photo exchange web service that the app reaches under three host names. It
 * stores what is uploaded under a new 5-character code and serves it back by that code, lists and
 * deletes a device's codes. It listens on one loopback port, where it also answers as the HTTP
 * proxy that http.proxyHost/https.proxyHost point at: absolute-form requests, and CONNECT, after
 * which it speaks TLS under the certificate in stubs/tls/service.p12.
 *
 * Start: java stubs/standin/PhotoService.java [port [keystore]] (port 8088, stubs/tls/service.p12).
 */
public class PhotoService {
	private static final String CODE_CHARS = "abcdefghijkmnpqrstuvwxyz23456789";
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** An upload: the device that sent it, its expiry and its files, in the order sent. */
	static class Upload {
		String deviceId;
		String expire;
		List<File> files = new ArrayList<File>();
	}

	private final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
	private final File storage;
	private final SecureRandom random = new SecureRandom();

	PhotoService(File storage) {
		this.storage = storage;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		String keystore = args.length > 1 ? args[1] : "stubs/tls/service.p12";
		PhotoService service = new PhotoService(Files.createTempDirectory("photo-service").toFile());
		InetAddress loopback = InetAddress.getLoopbackAddress();

		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", service::handle);
			server.start();
		}
		ServerSocket proxy = new ServerSocket(port, 50, loopback);
		System.out.println("photo service on " + loopback.getHostAddress() + ":" + port);
		while (true) {
			Socket client = proxy.accept();
			new Thread(() -> tunnel(client, http.getAddress(), https.getAddress())).start();
		}
	}

	static SSLContext sslContext(String keystore) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * The proxy side: a CONNECT is answered and its tunnel joined to the TLS server; any other
	 * request, head included, goes on to the plain server.
	 */
	static void tunnel(Socket client, InetSocketAddress http, InetSocketAddress https) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.write(b);
			}
			boolean connect = head.toString("ISO-8859-1").startsWith("CONNECT ");
			try (Socket server = new Socket(http.getAddress(), (connect ? https : http).getPort())) {
				if (connect) {
					c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
				} else {
					server.getOutputStream().write(head.toByteArray());
				}
				Thread back = new Thread(() -> copy(server, c));
				back.start();
				copy(c, server);
				back.join();
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// either side closed
		}
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String reply;
		if (path.startsWith("/files/")) {
			File file = file(path.substring("/files/".length()));
			if (file == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
			return;
		} else if (path.endsWith("/UploadFile.action")) {
			reply = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
		} else if (path.endsWith("/DownloadFile.action")) {
			reply = download(form(body).get("id"), exchange.getRequestHeaders().getFirst("Host"));
		} else if (path.endsWith("/GetResourceList.action")) {
			reply = list(form(body).get("deviceid"));
		} else if (path.endsWith("/DeleteResource.action")) {
			Map<String, String> form = form(body);
			reply = delete(form.get("deviceid"), form.get("id"));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] data = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	static Map<String, String> form(byte[] body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	/** Stores the files of a multipart upload under a new code. Part headers are GBK. */
	synchronized String upload(String contentType, byte[] body) throws IOException {
		String boundary = contentType == null ? "" : contentType.replaceFirst(".*boundary=", "");
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		Map<String, String> fields = new HashMap<String, String>();
		List<String> names = new ArrayList<String>();
		List<byte[]> contents = new ArrayList<byte[]>();
		int start = indexOf(data, delimiter, 0);
		while (start >= 0 && !boundary.isEmpty()) {
			int partStart = start + delimiter.length + 2;
			int next = indexOf(data, delimiter, partStart);
			int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(data, partStart, headEnd - partStart, Charset.forName("GBK"));
			byte[] content = java.util.Arrays.copyOfRange(data, headEnd + 4, next);
			Matcher file = FILE_NAME.matcher(head);
			Matcher name = PART_NAME.matcher(head);
			if (file.find()) {
				String fileName = file.group(1);
				names.add(fileName.substring(fileName.lastIndexOf('/') + 1));
				contents.add(content);
			} else if (name.find()) {
				fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
			start = next;
		}
		if (names.isEmpty()) {
			return "{\"success\":\"0\"}";
		}
		String code;
		do {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 5; i++) {
				sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
			}
			code = sb.toString();
		} while (uploads.containsKey(code));
		Upload upload = new Upload();
		upload.deviceId = fields.get("deviceid");
		upload.expire = new SimpleDateFormat("yyyy-MM-dd HH:mm")
				.format(new Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000));
		for (int i = 0; i < names.size(); i++) {
			File file = new File(storage, code + "/" + i + "/" + names.get(i));
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), contents.get(i));
			upload.files.add(file);
		}
		uploads.put(code, upload);
		return "{\"success\":\"1\",\"id\":\"" + code + "\"}";
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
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

	/** Lists a code's files, each with a url on this host whose last segment is its name. */
	synchronized String download(String code, String host) {
		Upload upload = code == null ? null : uploads.get(code);
		if (upload == null) {
			return "{\"files\":[]}";
		}
		long volume = 0;
		StringBuilder files = new StringBuilder();
		for (int i = 0; i < upload.files.size(); i++) {
			File file = upload.files.get(i);
			volume += file.length();
			files.append(i == 0 ? "" : ",").append("{\"url\":\"http://").append(host)
					.append("/files/").append(code).append('/').append(i).append('/')
					.append(file.getName()).append("\"}");
		}
		return "{\"volumn\":\"" + volume + "\",\"count\":\"" + upload.files.size()
				+ "\",\"files\":[" + files + "]}";
	}

	/** Serves a stored file by its path code/index/name. */
	synchronized File file(String path) {
		String[] parts = path.split("/");
		Upload upload = parts.length == 3 ? uploads.get(parts[0]) : null;
		if (upload == null || !parts[1].matches("\\d+") || Integer.parseInt(parts[1]) >= upload.files.size()) {
			return null;
		}
		File file = upload.files.get(Integer.parseInt(parts[1]));
		return file.getName().equals(parts[2]) ? file : null;
	}

	synchronized String list(String deviceId) {
		StringBuilder ids = new StringBuilder();
		for (Map.Entry<String, Upload> entry : uploads.entrySet()) {
			if (entry.getValue().deviceId != null && entry.getValue().deviceId.equals(deviceId)) {
				ids.append(ids.length() == 0 ? "" : ",").append("{\"id\":\"").append(entry.getKey())
						.append("\",\"expire\":\"").append(entry.getValue().expire).append("\"}");
			}
		}
		return "{\"id\":[" + ids + "]}";
	}

	synchronized String delete(String deviceId, String code) {
		Upload upload = code == null ? null : uploads.get(code);
		if (upload == null || upload.deviceId == null || !upload.deviceId.equals(deviceId)) {
			return "{\"success\":\"0\"}";
		}
		uploads.remove(code);
		for (File file : upload.files) {
			file.delete();
			file.getParentFile().delete();
		}
		new File(storage, code).delete();
		return "{\"success\":\"1\"}";
	}
}
