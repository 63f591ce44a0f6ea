// Base of the STAND-IN servers in this package (servers that can't be had here).
package cz.dorvezo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A small HTTP (or HTTPS) server on 127.0.0.1, on the port the caller gives (0 picks a free one), that hands each
 * request to {@link #handle}.
 */
abstract class LocalServer implements Closeable {
	private final HttpServer mServer;

	LocalServer(int port) throws IOException {
		this(HttpServer.create(address(port), 0));
	}

	LocalServer(HttpServer server) {
		mServer = server;
	}

	static InetSocketAddress address(int port) {
		return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
	}

	/** Starts answering; a subclass calls it once it is set up. */
	void start() {
		mServer.createContext("/", this::handle);
		mServer.start();
		System.err.println(getClass().getSimpleName() + ": on 127.0.0.1:" + getPort());
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	@Override
	public void close() {
		mServer.stop(0);
	}

	abstract void handle(HttpExchange exchange) throws IOException;

	static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Answers a GET with the file inside the folder, anything else with 404. */
	static void respondWithFile(HttpExchange exchange, File folder, File file) throws IOException {
		file = file.getCanonicalFile();
		boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile()
				&& file.getPath().startsWith(folder.getCanonicalPath() + File.separator);
		if (!found) {
			respond(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = file.getName();
		respond(exchange, 200, name.endsWith(".xml") ? "application/xml" : name.endsWith(".zip") ? "application/zip"
				: "application/octet-stream", Files.readAllBytes(file.toPath()));
	}
}
