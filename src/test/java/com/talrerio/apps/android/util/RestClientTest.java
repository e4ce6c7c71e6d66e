/*
 * Runs RestClient against a local HTTP server that records each request it receives as one line of
 * text and answers 404 on /missing and 200 everywhere else. The assertions compare that line,
 * which shows how headers, parameters, the user agent and the body are sent for GET and for POST,
 * and then read back the response code, the reason phrase and the response body. One client object
 * is reused across calls in each test, so its url, headers, params and body stay set between
 * executes.
 */
package com.talrerio.apps.android.util;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {
	private HttpServer server;
	private String url;
	/** What the server last received: method, query, X-Key, user agent, content type and body. */
	private String received;

	@Before
	public void startServer() throws Exception {
		// Each test gets its own server on a free port picked by the system.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery()
					+ " " + exchange.getRequestHeaders().getFirst("X-Key")
					+ " " + exchange.getRequestHeaders().getFirst("User-Agent")
					+ " " + exchange.getRequestHeaders().getFirst("Content-Type")
					+ " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean missing = exchange.getRequestURI().getPath().equals("/missing");
			byte[] body = (missing ? "no such item\n" : "item 7\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getSendsParamsInTheQueryWithHeadersAndReadsTheAnswer() throws Exception {
		Bundle headers = new Bundle();
		headers.putString("X-Key", "k1");
		Bundle params = new Bundle();
		params.putString("q", "a b&c");
		RestClient client = new RestClient(url + "/items", headers, params);
		client.setUserAgent("Agent/1");
		client.execute(RestClient.RequestMethod.GET);
		// The parameter is URL-encoded into the query, with the space becoming + and & becoming
		// %26; a GET sends no Content-Type and no body.
		assertEquals("GET q=a+b%26c k1 Agent/1 null ", received);
		assertEquals(200, client.getResponseCode());
		// The error message is the reason phrase of the status line.
		assertEquals("OK", client.getErrorMessage());
		assertEquals("item 7\n", client.getResponse());

		// Only the URL changes; the headers and params set before are sent again.
		client.setUrl(url + "/missing");
		client.execute(RestClient.RequestMethod.GET);
		assertEquals(404, client.getResponseCode());
		assertEquals("Not Found", client.getErrorMessage());
		// The body is read on a 404 as well as on a 200.
		assertEquals("no such item\n", client.getResponse());
	}

	@Test
	public void postSendsItsBodyOrElseItsParamsAsAForm() throws Exception {
		RestClient client = new RestClient(url + "/items");
		client.addHeader("X-Key", "k2");
		client.setBody("{\"name\":\"item\"}");
		client.execute(RestClient.RequestMethod.POST);
		// With a body set and no params, the body goes out as text/plain and no query is added.
		assertEquals("POST null k2 null text/plain; charset=UTF-8 {\"name\":\"item\"}", received);

		client.addParam("name", "new item");
		client.execute(RestClient.RequestMethod.POST);
		// Once a param has been added, the params go out as a form in place of the body set
		// earlier.
		assertEquals("POST null k2 null application/x-www-form-urlencoded; charset=UTF-8 name=new+item", received);
		assertEquals(200, client.getResponseCode());
	}
}
