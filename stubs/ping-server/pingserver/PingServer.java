package pingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the ping server that PingAfterPurchase posts to, on 127.0.0.1. It prints each
 * request. req=iping answers &lt;usid&gt;...&lt;/usid&gt;: the sent usid when it is known, else a new one;
 * req=iap with a known usid records the purchase; anything else is an error (400).
 * Run: java stubs/ping-server/pingserver/PingServer.java PORT
 */
public class PingServer {
	/** The parameters of every request received, in order. */
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
	/** The purchases recorded, by usid. */
	public final Map<String, List<Map<String, String>>> purchases = Collections.synchronizedMap(new HashMap<>());
	private final HttpServer server;

	private PingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static PingServer start(int port) throws IOException {
		return new PingServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		System.out.println("ping server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		Map<String, String> params = new LinkedHashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		requests.add(params);
		String usid = params.get("usid");
		int status = 200;
		String answer;
		if ("iping".equals(params.get("req"))) {
			if (usid == null || !purchases.containsKey(usid)) {
				usid = UUID.randomUUID().toString().replace("-", "");
				purchases.put(usid, Collections.synchronizedList(new ArrayList<>()));
			}
			answer = "<ping><usid>" + usid + "</usid></ping>";
		} else if ("iap".equals(params.get("req")) && usid != null && purchases.containsKey(usid)) {
			purchases.get(usid).add(params);
			answer = "<iap>recorded</iap>";
		} else {
			status = 400;
			answer = "<error>unknown request or usid</error>";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		PingServer server = start(Integer.parseInt(args[0]));
		System.out.println("ping server listening on http://127.0.0.1:" + server.port() + "/");
	}
}
