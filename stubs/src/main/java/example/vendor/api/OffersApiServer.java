// Stand-in for the vendor's offers API (an ad service), on this machine: it answers
// GET /rest/offers/coreg with the URL-encoded JSON that CoRegHelper reads, {"continueURI": "..."},
// built from the request's own parameters. A request without a cid gets 400.
package example.vendor.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class OffersApiServer {
	public static final String PATH = "/rest/offers/coreg";
	public static final String CONTINUE_URI = "http://m.vendor.example/mobileapp/1/continue.do";

	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext(PATH, OffersApiServer::answer);
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		String cid = params.get("cid");
		int status = 200;
		String body;
		if (!"GET".equals(exchange.getRequestMethod()) || cid == null || cid.isEmpty()) {
			status = 400;
			body = "no offer";
		} else {
			String continueUri = CONTINUE_URI + "?cid=" + URLEncoder.encode(cid, "UTF-8")
					+ "&at=" + URLEncoder.encode(params.getOrDefault("at", ""), "UTF-8");
			body = URLEncoder.encode("{\"continueURI\": \"" + continueUri + "\"}", "UTF-8");
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		System.out.println("offers API: " + exchange.getRequestURI() + " -> " + status);
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("offers API stand-in on http://127.0.0.1:80" + PATH);
	}
}
