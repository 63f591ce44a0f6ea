// STAND-IN for the provider's purchase-verification server, which can't be had here.
package cz.dorvezo.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A small local HTTP server on 127.0.0.1 that stands in for the purchase-verification server. It verifies no
 * purchase: every request is refused with 403 and {@code {"valid":false}}. The caller gives the port: the one in the
 * app's {@code purchase_verification_url} setting. Run alone: {@code java cz.dorvezo.stubs.PurchaseVerificationServer
 * <port>}.
 */
public final class PurchaseVerificationServer extends LocalServer {

	public PurchaseVerificationServer(int port) throws IOException {
		super(port);
		start();
	}

	@Override
	void handle(HttpExchange exchange) throws IOException {
		respond(exchange, 403, "application/json; charset=UTF-8",
				"{\"valid\":false,\"error\":\"The purchase could not be verified\"}".getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		new PurchaseVerificationServer(Integer.parseInt(args[0]));
	}
}
