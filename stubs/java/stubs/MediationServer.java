/*
 * Stand-in for the Torroza mediation, ad and report server, which can't be had here. It answers
 * the SDK the way the real one does, from a data folder its caller gives:
 *
 *   rules/<dcn>.json   the delivery rules answered to POST /adRules for that DCN
 *   ads/<file>         ad markup, served at /ads/<file> (GET or POST)
 *
 * In both, {{server}} stands for this server's base URL, so the tags' URLs point back here. Reports
 * posted to /adReports are kept and printed. A cookie "tsid" is set on the first rules request
 * that comes without one. Each request is recorded for the caller to check.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MediationServer {

	/** One request as the server saw it. */
	public static class Request {
		public final String method;
		public final String path;
		public final String query;
		public final String body;
		public final String cookie;
		public final Map<String, String> params;

		Request(String method, String path, String query, String body, String cookie) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
			this.cookie = cookie;
			this.params = parseForm(body);
		}
	}

	private final File dataDir;
	private final HttpServer server;
	private final List<Request> requests = new ArrayList<Request>();
	private final List<String> reports = new ArrayList<String>();
	private final AtomicInteger sessions = new AtomicInteger();
	private volatile int reportStatus = HttpURLConnection.HTTP_OK;
	private volatile boolean quiet;

	/**
	 * Starts serving on 127.0.0.1 at the given port; 0 takes a free one.
	 */
	public MediationServer(File dataDir, int port) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The status answered to the reports that follow; anything but 200/201 makes the SDK keep them. */
	public void setReportStatus(int status) {
		reportStatus = status;
	}

	/** Stops printing the reports it receives. */
	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	public synchronized List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		for (Request request : requests) {
			if (request.path.equals(path))
				found.add(request);
		}
		return found;
	}

	/** The "data" of each report answered with 200/201, in arrival order. */
	public synchronized List<String> reports() {
		return new ArrayList<String>(reports);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
				body, exchange.getRequestHeaders().getFirst("Cookie"));
		synchronized (this) {
			requests.add(request);
		}

		if (path.equals("/adRules")) {
			if (request.cookie == null || !request.cookie.contains("tsid="))
				exchange.getResponseHeaders().add("Set-Cookie", "tsid=" + sessions.incrementAndGet() + "; Path=/");
			String dcn = request.params.get("dcn");
			File rules = new File(dataDir, "rules/" + dcn + ".json");
			if (dcn == null || !rules.isFile())
				answer(exchange, HttpURLConnection.HTTP_NOT_FOUND, "no rules for DCN " + dcn);
			else
				answer(exchange, HttpURLConnection.HTTP_OK, read(rules));
		} else if (path.equals("/adReports")) {
			int status = reportStatus;
			String data = request.params.get("data");
			if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
				synchronized (this) {
					reports.add(data);
				}
			}
			if (!quiet)
				System.out.println("[server] report (answered " + status + "): " + data);
			answer(exchange, status, "");
		} else if (path.startsWith("/ads/") && !path.contains("..")) {
			File ad = new File(dataDir, path.substring(1));
			if (ad.isFile())
				answer(exchange, HttpURLConnection.HTTP_OK, read(ad));
			else
				answer(exchange, HttpURLConnection.HTTP_NOT_FOUND, "");
		} else {
			answer(exchange, HttpURLConnection.HTTP_NOT_FOUND, "");
		}
	}

	private String read(File file) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		return text.replace("{{server}}", getUrl());
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/**
	 * Splits a form body into its values. The report's "data" is posted as raw JSON, so a value
	 * that is not valid URL encoding is kept as it came.
	 */
	static Map<String, String> parseForm(String body) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (body == null || body.isEmpty())
			return params;
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(name), name.equals("data") ? value : decode(value));
		}
		return params;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return text;
		}
	}

	/** Runs the server on its own: java stubs.MediationServer <data folder> <port> */
	public static void main(String[] args) throws IOException {
		MediationServer server = new MediationServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("[server] serving " + args[0] + " at " + server.getUrl());
	}
}
