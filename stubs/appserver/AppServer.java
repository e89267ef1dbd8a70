/*
 * Stand-in for the app's web server, which can't be had here. It serves the push-registration
 * path only: it keeps each posted registration id and answers {"result":true}, or
 * {"result":false} when no id came. SERVER_HOST stays as written: the app reaches this server
 * through the JVM's http.proxyHost / http.proxyPort, which useAsProxy points at it.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.zenvavo.withcarpool.GCMIntentService;
import kr.co.zenvavo.withcarpool.net.HttpRequester;

public class AppServer {
	public static final String REGISTER_PATH =
			HttpRequester.SERVER_URL.substring(HttpRequester.SERVER_HOST.length()) + GCMIntentService.REGISTER_PATH;

	private final HttpServer server;
	private final List<String> registrationIds = new CopyOnWriteArrayList<String>();

	public AppServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(REGISTER_PATH, this::register);
		server.start();
	}

	/**
	 * Sends the JVM's plain HTTP requests through this server.
	 */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	public List<String> getRegistrationIds() {
		return registrationIds;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private void register(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String regId = "";
		for (String field : body.split("&")) {
			if (field.startsWith(GCMIntentService.FIELD_REG_ID + "=")) {
				regId = URLDecoder.decode(field.substring(field.indexOf('=') + 1), StandardCharsets.UTF_8);
			}
		}
		boolean accepted = regId.length() > 0;
		if (accepted) {
			registrationIds.add(regId);
		}
		byte[] answer = ("{\"result\":" + accepted + "}").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
