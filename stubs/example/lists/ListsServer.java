package example.lists;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the app maker's lists server at lists.example, which cannot be had here.
 * Run: java stubs/example/lists/ListsServer.java PORT OUTBOX VERSION, then point the app at it as
 * its proxy (http.proxyHost=127.0.0.1, http.proxyPort=PORT; https.proxyHost=127.0.0.1,
 * https.proxyPort=PORT+1); it answers on loopback. The https port takes CONNECT lists.example:443
 * and speaks TLS with a key for lists.example made at each start (getKeys), which the client has to
 * trust.
 * <ul>
 * <li>POST /shopper/ (form: title, mail_to, items = JSON array of name, qtty, note) stores the list
 * under a new 32-character id and mails it: one file in OUTBOX with the items and the import link
 * drshopper://id.</li>
 * <li>GET /drshopper/id/get_xml serves that list as XML; an unknown id answers 404.</li>
 * <li>GET /shopper/version answers VERSION, the newest versionCode.</li>
 * </ul>
 */
public class ListsServer {
	private static final Pattern GET_XML = Pattern.compile("/drshopper/([^/]+)/get_xml");

	private record StoredList(String title, List<Object> items) {
	}

	private static final String KEY_PASS = "lists.example";

	private final HttpServer mServer;
	private final ServerSocket mTunnel;
	private final KeyStore mKeys;
	private final SSLContext mTls;
	private final File mOutbox;
	private final String mVersion;
	private final Map<String, StoredList> mLists = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		final ListsServer server = new ListsServer(Integer.parseInt(args[0]), new File(args[1]), args[2]);
		System.out.println("Lists server on 127.0.0.1:" + server.getPort() + ", https tunnel on "
				+ server.getTunnelPort() + ", mail to " + args[1]);
	}

	public ListsServer(int port, File outbox, String version) throws IOException {
		mOutbox = outbox;
		mVersion = version;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		try {
			mKeys = makeKeys();
			final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(mKeys, KEY_PASS.toCharArray());
			mTls = SSLContext.getInstance("TLS");
			mTls.init(keys.getKeyManagers(), null, null);
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
		mTunnel = new ServerSocket(port == 0 ? 0 : port + 1, 50, InetAddress.getLoopbackAddress());
		final Thread accept = new Thread(() -> {
			try {
				while (true) {
					final Socket client = mTunnel.accept();
					new Thread(() -> tunnel(client)).start();
				}
			} catch (IOException e) {
				// stopped
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public int getTunnelPort() {
		return mTunnel.getLocalPort();
	}

	/** The key and certificate for lists.example, as a client's trust store takes them. */
	public KeyStore getKeys() {
		return mKeys;
	}

	public void stop() {
		mServer.stop(0);
		try {
			mTunnel.close();
		} catch (IOException e) {
		}
	}

	/** A new RSA key with a certificate for lists.example, valid for two days, made by the JDK's keytool. */
	private static KeyStore makeKeys() throws IOException, GeneralSecurityException, InterruptedException {
		final File file = File.createTempFile("lists.example", ".p12");
		file.delete();
		try {
			final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", KEY_PASS,
					"-alias", "lists.example", "-keyalg", "RSA", "-dname", "CN=lists.example",
					"-ext", "SAN=dns:lists.example", "-validity", "2").redirectErrorStream(true).start();
			final String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (keytool.waitFor() != 0)
				throw new IOException("keytool: " + out);
			return KeyStore.getInstance(file, KEY_PASS.toCharArray());
		} finally {
			file.delete();
		}
	}

	/**
	 * One proxy connection: CONNECT lists.example:443 is answered, TLS is spoken with the client, and
	 * the requests inside go on to the HTTP listener. Any other request is refused.
	 */
	private void tunnel(Socket client) {
		try (client; Socket local = new Socket(InetAddress.getLoopbackAddress(), getPort())) {
			final InputStream in = client.getInputStream();
			final StringBuilder head = new StringBuilder();
			while (head.indexOf("\r\n\r\n") < 0) {
				final int b = in.read();
				if (b < 0)
					return;
				head.append((char) b);
			}
			final OutputStream out = client.getOutputStream();
			if (!head.toString().startsWith("CONNECT lists.example:443 ")) {
				out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			final SSLSocket tls = (SSLSocket) mTls.getSocketFactory().createSocket(client, "lists.example", 443, true);
			tls.setUseClientMode(false);
			final Thread back = new Thread(() -> pipe(local, tls));
			back.start();
			pipe(tls, local);
			back.join();
		} catch (IOException | InterruptedException e) {
			// the client or the listener went away
		}
	}

	/** Copies until either side ends, then closes both. */
	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// closed
		} finally {
			try {
				from.close();
				to.close();
			} catch (IOException e) {
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		final String path = ex.getRequestURI().getPath();
		final Matcher xml = GET_XML.matcher(path);
		try {
			if (path.equals("/shopper/version")) {
				reply(ex, 200, "text/plain", mVersion + "\n");
			} else if (path.equals("/shopper/") && ex.getRequestMethod().equals("POST")) {
				reply(ex, 200, "text/plain", "sent " + store(readForm(ex)) + "\n");
			} else if (xml.matches() && mLists.containsKey(xml.group(1))) {
				reply(ex, 200, "text/xml; charset=utf-8", toXml(mLists.get(xml.group(1))));
			} else {
				reply(ex, 404, "text/plain", "not found\n");
			}
		} catch (RuntimeException e) {
			reply(ex, 400, "text/plain", "bad request: " + e + "\n");
		}
	}

	private static Map<String, String> readForm(HttpExchange ex) throws IOException {
		final Map<String, String> form = new HashMap<>();
		final String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			final int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	/** Stores the posted list, mails it into the outbox and returns its id. */
	private String store(Map<String, String> form) throws IOException {
		final String to = form.get("mail_to");
		if (to == null || to.isBlank())
			throw new IllegalArgumentException("no mail_to");
		final StoredList list = new StoredList(form.getOrDefault("title", ""),
				(List<Object>) new Json(form.getOrDefault("items", "[]")).value());
		final String id = UUID.randomUUID().toString().replace("-", "");
		final StringBuilder mail = new StringBuilder("To: ").append(oneLine(to))
				.append("\nSubject: ").append(oneLine(list.title())).append("\n\n");
		for (Object o : list.items()) {
			final Map<String, Object> item = (Map<String, Object>) o;
			mail.append(text(item, "name")).append(" x ").append(text(item, "qtty"));
			if (!text(item, "note").isEmpty())
				mail.append(" (").append(text(item, "note")).append(")");
			mail.append("\n");
		}
		mail.append("\nOpen it in the app: drshopper://").append(id).append("\n");
		mLists.put(id, list);
		mOutbox.mkdirs();
		Files.write(new File(mOutbox, id + ".eml").toPath(), mail.toString().getBytes(StandardCharsets.UTF_8));
		return id;
	}

	private static String toXml(StoredList list) {
		final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<list title=\"")
				.append(escape(list.title())).append("\">\n");
		for (Object o : list.items()) {
			final Map<String, Object> item = (Map<String, Object>) o;
			xml.append("  <list_item name=\"").append(escape(text(item, "name")))
					.append("\" qtty=\"").append(escape(text(item, "qtty")))
					.append("\" note=\"").append(escape(text(item, "note"))).append("\"/>\n");
		}
		return xml.append("</list>\n").toString();
	}

	private static String text(Map<String, Object> item, String key) {
		final Object value = item.get(key);
		return value == null ? "" : value.toString();
	}

	private static String oneLine(String s) {
		return s.replaceAll("[\r\n]+", " ");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A small JSON reader: arrays, objects, strings; numbers and literals stay as their text. */
	private static final class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skipBlanks();
			final char c = s.charAt(i);
			if (c == '[') {
				i++;
				final List<Object> list = new ArrayList<>();
				if (!closes(']'))
					do
						list.add(value());
					while (more(']'));
				return list;
			}
			if (c == '{') {
				i++;
				final Map<String, Object> map = new LinkedHashMap<>();
				if (!closes('}'))
					do {
						skipBlanks();
						final String key = string();
						skipBlanks();
						if (s.charAt(i++) != ':')
							throw new IllegalArgumentException("':' expected at " + (i - 1));
						map.put(key, value());
					} while (more('}'));
				return map;
			}
			if (c == '"')
				return string();
			final int start = i;
			while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0)
				i++;
			final String token = s.substring(start, i);
			if (token.isEmpty())
				throw new IllegalArgumentException("value expected at " + start);
			return token.equals("null") ? null : token;
		}

		private boolean closes(char end) {
			skipBlanks();
			if (s.charAt(i) != end)
				return false;
			i++;
			return true;
		}

		private boolean more(char end) {
			skipBlanks();
			final char c = s.charAt(i++);
			if (c != ',' && c != end)
				throw new IllegalArgumentException("',' or '" + end + "' expected at " + (i - 1));
			return c == ',';
		}

		private String string() {
			if (s.charAt(i++) != '"')
				throw new IllegalArgumentException("string expected at " + (i - 1));
			final StringBuilder b = new StringBuilder();
			char c;
			while ((c = s.charAt(i++)) != '"') {
				if (c == '\\') {
					c = s.charAt(i++);
					switch (c) {
					case 'n': c = '\n'; break;
					case 't': c = '\t'; break;
					case 'r': c = '\r'; break;
					case 'b': c = '\b'; break;
					case 'f': c = '\f'; break;
					case 'u': c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
					default: break;
					}
				}
				b.append(c);
			}
			return b.toString();
		}

		private void skipBlanks() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}
	}
}
