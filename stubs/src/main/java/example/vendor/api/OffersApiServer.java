// Stand-in for the vendor's offers API (an ad service), on this machine: it answers
// GET /rest/offers/coreg with the URL-encoded JSON that CoRegHelper reads, {"continueURI": "..."},
// a landing page in LP set 1 that carries the request's own parameters. No cid: 400, no offer.
// It speaks HTTPS with the JVM's default key store (javax.net.ssl.keyStore), which the build makes.
package example.vendor.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class OffersApiServer {
	private static final Pattern CID = Pattern.compile("(^|&)cid=[^&]");
	private static final String CONTINUE_URI = "https://m.vendor.example/mobileapp/1/continue.do?";

	/** Listens on 127.0.0.1, port 443, the API URI's own port. */
	public static HttpServer start() throws IOException, NoSuchAlgorithmException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/rest/offers/coreg", OffersApiServer::answer);
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		int status = 400;
		String body = "no offer";
		if ("GET".equals(exchange.getRequestMethod()) && query != null && CID.matcher(query).find()) {
			status = 200;
			body = URLEncoder.encode("{\"continueURI\": \"" + CONTINUE_URI + query + "\"}", "UTF-8");
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		System.out.println("offers API: GET ?" + query + " -> " + status);
	}
}
