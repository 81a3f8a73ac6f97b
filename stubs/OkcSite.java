/*
 * Stand-in for the servers that FetchOK and mKay talk to, which can't be had here: the OkCupid
 * site (www.okcupid.com, HTTPS on 443), the mKay mail proxy (okc-proxy.example, HTTP on 8081)
 * and mKay's home page (app.example, HTTP on 80). It is not the real site: one small store of
 * users and mail, loaded from stubs/okc-data.txt and kept in memory, answered in the page forms
 * that the two clients parse. stubs/hosts points the three names at this machine.
 *
 * Run from the project folder: java stubs/OkcSite.java
 * At its first start it makes a key pair for www.okcupid.com in stubs/okc-site.p12 (password
 * changeit), which FetchOK takes as its trust store.
 */

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class OkcSite {
	static final String DATA = "stubs/okc-data.txt";
	static final String KEYSTORE = "stubs/okc-site.p12";
	static final String STOREPASS = "changeit";
	static final String FILES = "stubs/app.example";

	/** One entry of a user's folder */
	static class Mail {
		int id;
		String owner;
		int folder;
		String name;
		boolean read;
		long seconds;
		String subject;
		String body;
	}

	static Map<String, String> passwords = new HashMap<>();
	/** In the order added; lists show them newest first */
	static List<Mail> mails = new ArrayList<>();
	/** Session cookie value to user name, and to the authcode of its compose page */
	static Map<String, String> sessions = new HashMap<>();
	static Map<String, String> authcodes = new HashMap<>();
	static SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Paths.get(DATA))) {
			String[] f = line.split("\t");
			if (f[0].equals("user")) {
				passwords.put(f[1], f[2]);
			} else if (f[0].equals("mail")) {
				add(f[1], Integer.parseInt(f[2]), f[3], f[4].equals("read"), Long.parseLong(f[5]), f[6],
						f[7].replace("\\n", "\n"));
			}
		}
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpsServer site = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		site.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		site.createContext("/", e -> answer(e, true));
		HttpServer proxy = HttpServer.create(new InetSocketAddress(loopback, 8081), 0);
		proxy.createContext("/", e -> answer(e, false));
		HttpServer home = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		home.createContext("/", OkcSite::file);
		site.start();
		proxy.start();
		home.start();
		System.out.println("OkcSite ready: www.okcupid.com:443, okc-proxy.example:8081, app.example:80");
	}

	static void add(String owner, int folder, String name, boolean read, long seconds, String subject,
			String body) {
		Mail m = new Mail();
		m.id = mails.size() + 1;
		m.owner = owner;
		m.folder = folder;
		m.name = name;
		m.read = read;
		m.seconds = seconds;
		m.subject = subject;
		m.body = body;
		mails.add(m);
	}

	/** The key pair for www.okcupid.com, made with keytool when there is none yet */
	static SSLContext sslContext() throws Exception {
		if (!new File(KEYSTORE).exists()) {
			String keytool = System.getProperty("java.home") + "/bin/keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "okc", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=www.okcupid.com",
					"-ext", "SAN=dns:www.okcupid.com", "-storetype", "PKCS12", "-keystore", KEYSTORE,
					"-storepass", STOREPASS, "-keypass", STOREPASS).inheritIO().start();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, STOREPASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STOREPASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** app.example: the files under stubs/app.example, sent without a length (chunked) */
	static void file(HttpExchange e) throws IOException {
		File f = new File(FILES, e.getRequestURI().getPath());
		if (f.isFile()) {
			e.sendResponseHeaders(200, 0);
			try (OutputStream out = e.getResponseBody()) {
				out.write(Files.readAllBytes(f.toPath()));
			}
		} else
			reply(e, 404, null, "Not found\n".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The site (html: the page forms FetchOK parses) and the mail proxy (mKay's forms); both
	 * answer from the same store.
	 */
	static synchronized void answer(HttpExchange e, boolean html) throws IOException {
		Map<String, String> q = form(e.getRequestURI().getRawQuery());
		q.putAll(form(new String(e.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
		String session = null;
		String cookies = e.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String c : cookies.split(";")) {
				String[] kv = c.split("=", 2);
				if (kv.length == 2 && kv[0].trim().equals("session"))
					session = kv[1].trim();
			}
		}
		String user = session == null ? null : sessions.get(session);
		String path = e.getRequestURI().getPath();
		String cookie = null;
		StringBuilder page = new StringBuilder("<html><body>\n");

		if (path.equals("/login") && e.getRequestMethod().equals("POST")) {
			String name = q.get("username");
			if (name != null && q.get("password") != null && q.get("password").equals(passwords.get(name))) {
				session = Long.toHexString(random.nextLong());
				sessions.put(session, name);
				authcodes.put(session, Long.toHexString(random.nextLong()));
				cookie = "session=" + session;
				page.append("<p>Welcome, " + esc(name) + "</p>\n");
			} else {
				page.append("<p>Wrong username or password</p>\n");
			}
		} else if (!path.equals("/mailbox")) {
			reply(e, 404, null, "Not found\n".getBytes(StandardCharsets.UTF_8));
			return;
		} else if (user == null) {
			page.append("<form action=\"/login\" method=\"post\">Please log in</form>\n");
		} else if (e.getRequestMethod().equals("POST")) {
			String to = q.get("r1");
			boolean authorised = !html || authcodes.get(session).equals(q.get("authcode"));
			if (authorised && to != null && passwords.containsKey(to)) {
				long now = System.currentTimeMillis() / 1000;
				String subject = q.getOrDefault("subject", "");
				String body = q.getOrDefault("body", "");
				add(to, 1, user, false, now, subject, body);
				add(user, 2, to, true, now, subject, body);
				page.append("<p>Message sent</p>\n");
			} else {
				page.append("<p>Message not sent</p>\n");
			}
		} else if (q.containsKey("compose")) {
			page.append("<form action=\"/mailbox\" method=\"post\">\n<input type=\"hidden\" name=\"authcode\" value=\""
					+ authcodes.get(session) + "\">\n</form>\n");
		} else if (q.containsKey("readmsg")) {
			for (Mail m : mails) {
				if (m.owner.equals(user) && String.valueOf(m.id).equals(q.get("threadid"))) {
					m.read = true;
					page.append("<h1>" + esc(m.subject) + "</h1>\n");
					String body = html ? esc(m.body).replace("\n", "<br>") : m.body.replace("\"", "&quot;");
					page.append("<input type=\"hidden\" name=\"" + (html ? "body_to_forward" : "body")
							+ "\" value=\"" + body + "\">\n");
				}
			}
		} else {
			list(page, user, q, html);
		}
		page.append("</body></html>\n");
		reply(e, 200, cookie, page.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A folder of the user, newest first, from the K-th message on (next=K) */
	static void list(StringBuilder page, String user, Map<String, String> q, boolean html) {
		int folder = Integer.parseInt(q.getOrDefault("folder", "1"));
		int next = Integer.parseInt(q.getOrDefault("next", "0"));
		List<Mail> box = new ArrayList<>();
		for (Mail m : mails) {
			if (m.owner.equals(user) && m.folder == folder)
				box.add(m);
		}
		box.sort((a, b) -> a.seconds != b.seconds ? Long.compare(b.seconds, a.seconds) : b.id - a.id);
		page.append(html ? "<ul id=\"messages\">\n" : "<form action=\"mailbox\">\n<table id=\"mailList\">\n");
		for (Mail m : box.subList(Math.min(next, box.size()), box.size())) {
			String state = m.read ? "readMessage" : "unreadMessage";
			String link = "mailbox?readmsg=true&threadid=" + m.id + "&folderid=" + m.folder;
			if (html) {
				page.append("<li class=\"" + state + "\">\n<a href=\"" + link.replace("&", "&amp;") + "\">"
						+ esc(m.subject) + "</a>\n<p class=\"from\">\n\t" + m.name + " </p>\n"
						+ "<script>var d = new Date (" + m.seconds + " * 1000);</script>\n</li>\n");
			} else {
				String from = "<span class=\"msgSysName\">" + (m.name.equals("OkCupid!") ? m.name
						: "<a href=\"/profile?u=" + m.name + "\">" + m.name + "</a>") + "</span>";
				page.append("<tr class=\"" + state + "\">\n<td class=\"ml1\">" + from + "</td>\n"
						+ "<td class=\"ml2\"><a href=\"" + link + "\">" + m.subject + "</a></td>\n</tr>\n");
			}
		}
		page.append(html ? "</ul>\n" : "</table>\n</form>\n<!-- /MESSAGES -->\n");
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null)
			return m;
		for (String pair : s.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].length() > 0)
				m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return m;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void reply(HttpExchange e, int status, String cookie, byte[] body) throws IOException {
		if (cookie != null)
			e.getResponseHeaders().add("Set-Cookie", cookie);
		e.getResponseHeaders().add("Content-Type", "text/html");
		e.sendResponseHeaders(status, body.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(body);
		}
	}
}
