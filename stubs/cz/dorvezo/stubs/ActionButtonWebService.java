// STAND-IN for the provider's web services that in-call action buttons call (ActionButtonItem.startWebService),
// which can't be had here.
package cz.dorvezo.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A small local HTTP server on 127.0.0.1 that answers any request with what it was asked: {@code "<METHOD> <path>"}
 * and {@code "?<query>"} when there is one, so a caller sees that its own request arrived. Provisioned action buttons
 * point their {@code uri} at it (port given by the caller; 0 picks a free one).
 * Run alone: {@code java cz.dorvezo.stubs.ActionButtonWebService <port>}.
 */
public final class ActionButtonWebService extends LocalServer {

	public ActionButtonWebService(int port) throws IOException {
		super(port);
		start();
	}

	@Override
	void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
		respond(exchange, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		new ActionButtonWebService(Integer.parseInt(args[0]));
	}
}
