package stubserver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The stub server: one proxy endpoint on 127.0.0.1 that stands in for every server the app talks
 * to. Absolute-form requests (http) and CONNECT tunnels (https, answered with TLS under a
 * certificate made at start with keytool for every registered host) are dispatched by host:port to
 * the sites listed in stubserver/sites.tsv. Runs and tests point http(s).proxyHost/Port at it and
 * trust its certificate through javax.net.ssl.trustStore (see {@link #useAsProxy()}).
 * Start it alone with: java -cp target/classes:... stubserver.StubServer [port]
 */
public class StubServer {
	private static final String PASSWORD = "changeit";
	private static StubServer running;

	public final int port;
	public final File trustStore;
	private final ServerSocket server;
	private final SSLContext tls;
	private final Map<String, Site> sites;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stubserver");
		t.setDaemon(true);
		return t;
	});

	private StubServer(int port) throws Exception {
		sites = loadSites();
		File dir = tlsFiles(sites.keySet());
		trustStore = new File(dir, "trust.p12");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(new File(dir, "server.p12").toPath())) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD.toCharArray());
		tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.port = server.getLocalPort();
		pool.execute(this::accept);
	}

	/** Starts the server once for this class loader (port 0: any free port) or returns it. */
	public static synchronized StubServer start(int port) throws Exception {
		if (running == null) {
			running = new StubServer(port);
		}
		return running;
	}

	/** Starts the server and points this JVM's proxies and trust store at it. */
	public static StubServer useAsProxy() throws Exception {
		StubServer s = start(0);
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(s.port));
		}
		System.setProperty("javax.net.ssl.trustStore", s.trustStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		return s;
	}

	/** The app's own server that this stub server runs (its control calls, e.g. processUploads). */
	public AppServer appServer() {
		return (AppServer) sites.get(AppServer.HOST + ":443");
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8118);
		System.out.println("stub server: proxy 127.0.0.1:" + s.port + ", trust store " + s.trustStore
				+ " (password " + PASSWORD + "), last captcha at http://127.0.0.1:" + s.port + "/_stub/captcha");
		Thread.currentThread().join();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Site> loadSites() throws Exception {
		Map<String, Site> byHost = new LinkedHashMap<String, Site>();
		Map<String, Site> byClass = new HashMap<String, Site>();
		for (String[] cols : table("sites.tsv")) {
			Site site = byClass.get(cols[1]);
			if (site == null) {
				site = ((Class<? extends Site>) Class.forName(cols[1])).getDeclaredConstructor().newInstance();
				byClass.put(cols[1], site);
			}
			byHost.put(cols[0], site);
		}
		return byHost;
	}

	/** The rows (tab-separated columns) of a data file beside these classes; # starts a comment. */
	static List<String[]> table(String name) {
		List<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader lines = new BufferedReader(new InputStreamReader(
				StubServer.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
			for (String line; (line = lines.readLine()) != null;) {
				if (!line.startsWith("#") && !line.trim().isEmpty()) {
					rows.add(line.split("\t"));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return rows;
	}

	/** A key store for every registered host and a trust store with its certificate, made once per JVM. */
	private static synchronized File tlsFiles(Iterable<String> hostPorts) throws Exception {
		String made = System.getProperty("stubserver.tls");
		if (made != null) {
			return new File(made);
		}
		File dir = Files.createTempDirectory("stubserver").toFile();
		StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
		for (String hostPort : hostPorts) {
			String host = hostPort.substring(0, hostPort.lastIndexOf(':'));
			String kind = host.matches("[0-9.]+") ? ",ip:" : ",dns:";
			if (san.indexOf(kind + host + ",") < 0 && !san.toString().endsWith(kind + host)) {
				san.append(kind).append(host);
			}
		}
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		String server = new File(dir, "server.p12").getPath();
		String cert = new File(dir, "server.cer").getPath();
		keytool(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=stub server", "-ext", san.toString(), "-keystore", server, "-storetype", "PKCS12",
				"-storepass", PASSWORD, "-keypass", PASSWORD);
		keytool(keytool, "-exportcert", "-alias", "stub", "-keystore", server, "-storepass", PASSWORD, "-file", cert);
		keytool(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert, "-keystore",
				new File(dir, "trust.p12").getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
		System.setProperty("stubserver.tls", dir.getPath());
		return dir;
	}

	private static void keytool(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed: " + out);
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				pool.execute(() -> serve(socket, null, 0));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Serves the requests of one connection; host and port are the CONNECT target inside a tunnel. */
	private void serve(Socket socket, String tunnelHost, int tunnelPort) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			for (List<String> head; (head = readHead(in)) != null;) {
				String[] line = head.get(0).split(" ");
				if (line[0].equals("CONNECT")) {
					// Unlike a real proxy, which would open a connection to the CONNECT target and
					// relay bytes both ways, this one never contacts the target: it ends TLS
					// itself with the stub certificate and serves the tunnel's requests from the
					// registered sites.
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					int colon = line[1].lastIndexOf(':');
					SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(s, in, true);
					serve(secure, line[1].substring(0, colon), Integer.parseInt(line[1].substring(colon + 1)));
					return;
				}
				Request request = parse(line, head, tunnelHost, tunnelPort);
				if ("100-continue".equalsIgnoreCase(request.header("Expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
				request.body = readBody(in, request);
				write(out, dispatch(request));
				if ("close".equalsIgnoreCase(request.header("Connection")) || line[2].equals("HTTP/1.0")) {
					return;
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private static Request parse(String[] line, List<String> head, String tunnelHost, int tunnelPort) {
		String target = line[1];
		String host = tunnelHost;
		int port = tunnelPort;
		int schemeEnd = target.indexOf("://");
		if (schemeEnd > 0) {
			int pathStart = target.indexOf('/', schemeEnd + 3);
			String authority = target.substring(schemeEnd + 3, pathStart < 0 ? target.length() : pathStart);
			port = target.startsWith("https") ? 443 : 80;
			int colon = authority.lastIndexOf(':');
			host = colon < 0 ? authority : authority.substring(0, colon);
			port = colon < 0 ? port : Integer.parseInt(authority.substring(colon + 1));
			target = pathStart < 0 ? "/" : target.substring(pathStart);
		}
		int q = target.indexOf('?');
		Request request = new Request(line[0], host, port, q < 0 ? target : target.substring(0, q),
				q < 0 ? "" : target.substring(q + 1));
		for (String header : head.subList(1, head.size())) {
			int colon = header.indexOf(':');
			request.headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
		}
		return request;
	}

	private Response dispatch(Request request) {
		if (request.host == null && request.path.equals("/_stub/captcha")) {
			return Response.text("text/plain; charset=UTF-8", String.valueOf(Captcha.last()));
		} else if (request.host == null && request.path.equals("/_stub/process")) {
			try {
				return Response.text("text/plain; charset=UTF-8", String.valueOf(appServer().processUploads()));
			} catch (Exception e) {
				return error(500, e.toString());
			}
		}
		Site site = sites.get(request.host + ":" + request.port);
		if (site == null) {
			return error(502, "no stub for " + request.host + ":" + request.port);
		}
		try {
			return site.handle(request);
		} catch (Exception e) {
			e.printStackTrace();
			return error(500, e.toString());
		}
	}

	private static Response error(int status, String message) {
		return new Response(status, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
	}

	private static List<String> readHead(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		List<String> head = new ArrayList<String>();
		for (int b; (b = in.read()) != -1;) {
			if (b == '\n') {
				String text = new String(line.toByteArray(), StandardCharsets.UTF_8).replace("\r", "");
				line.reset();
				if (text.isEmpty()) {
					if (head.isEmpty()) {
						continue;
					}
					return head;
				}
				head.add(text);
			} else {
				line.write(b);
			}
		}
		return null;
	}

	private static byte[] readBody(InputStream in, Request request) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(request.header("Transfer-Encoding"))) {
			for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0;) {
				body.write(in.readNBytes(size));
				readLine(in);
			}
			readLine(in);
		} else if (request.header("Content-Length") != null) {
			body.write(in.readNBytes(Integer.parseInt(request.header("Content-Length"))));
		}
		return body.toByteArray();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int b; (b = in.read()) != -1 && b != '\n';) {
			if (b != '\r') {
				line.append((char) b);
			}
		}
		return line.toString();
	}

	private static void write(OutputStream out, Response response) throws IOException {
		// The reason phrase is always "OK" below 300 and "Status" otherwise, not the standard HTTP
		// phrase for the code; clients that read only the status number see no difference.
		StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " "
				+ (response.status < 300 ? "OK" : "Status") + "\r\n");
		for (String[] header : response.headers) {
			head.append(header[0]).append(": ").append(header[1]).append("\r\n");
		}
		// Every response carries a Content-Length and is never chunked, even when a handler has
		// set its own headers.
		head.append("Content-Length: ").append(response.body.length).append("\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		out.write(response.body);
		out.flush();
	}
}
