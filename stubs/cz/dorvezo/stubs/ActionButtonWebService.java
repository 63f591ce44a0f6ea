// STAND-IN for the provider's web services that in-call action buttons call (ActionButtonItem.startWebService),
// which can't be had here.
package cz.dorvezo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A small local HTTP server on 127.0.0.1 that answers any request with what it was asked: {@code "<METHOD> <path>"}
 * and {@code "?<query>"} when there is one, so a caller sees that its own request arrived. Provisioned action buttons
 * point their {@code uri} at it (port given by the caller; 0 picks a free one).
 * Run alone: {@code java cz.dorvezo.stubs.ActionButtonWebService <port>}.
 */
public final class ActionButtonWebService implements Closeable {
	private final HttpServer mServer;

	public ActionButtonWebService(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	@Override
	public void close() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
		System.err.println("ActionButtonWebService: " + answer);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		ActionButtonWebService server = new ActionButtonWebService(Integer.parseInt(args[0]));
		System.err.println("ActionButtonWebService: on 127.0.0.1:" + server.getPort());
	}
}
