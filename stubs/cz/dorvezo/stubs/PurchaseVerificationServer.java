// STAND-IN for the provider's purchase-verification server, which can't be had here.
package cz.dorvezo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A small local HTTP server on 127.0.0.1 that stands in for the purchase-verification server. It verifies no
 * purchase: every request is refused with 403 and {@code {"valid":false}}. The caller gives the port: the one in the
 * app's {@code purchase_verification_url} setting. Run alone: {@code java cz.dorvezo.stubs.PurchaseVerificationServer
 * <port>}.
 */
public final class PurchaseVerificationServer implements Closeable {
	private final HttpServer mServer;

	public PurchaseVerificationServer(int port) throws IOException {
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
		String request;
		try (InputStream in = exchange.getRequestBody()) {
			request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		System.err.println("PurchaseVerificationServer: " + exchange.getRequestMethod() + " " + request + " -> 403");
		byte[] body = "{\"valid\":false,\"error\":\"The purchase could not be verified\"}".getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(403, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		PurchaseVerificationServer server = new PurchaseVerificationServer(Integer.parseInt(args[0]));
		System.err.println("PurchaseVerificationServer: on 127.0.0.1:" + server.getPort());
	}
}
