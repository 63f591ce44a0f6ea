// STAND-IN for the provider's provisioning server, which can't be had here.
package cz.dorvezo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A small local HTTP server on 127.0.0.1 that stands in for the provisioning server: {@code GET /provisioning/<code>}
 * answers the file {@code <code>.xml} of its folder, any other {@code GET /<path>} the file at that path in the folder
 * (a theme zip, say); what the folder doesn't hold is 404. The caller gives the port: the one in the app's
 * {@code provisioning_url} setting. Run alone: {@code java cz.dorvezo.stubs.ProvisioningServer <folder> <port>}.
 */
public final class ProvisioningServer implements Closeable {
	private static final String PROVISIONING = "/provisioning/";

	private final File mFolder;
	private final HttpServer mServer;

	public ProvisioningServer(File folder, int port) throws IOException {
		mFolder = folder.getCanonicalFile();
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
		String path = exchange.getRequestURI().getRawPath();
		File file;
		if (path.startsWith(PROVISIONING)) {
			String code = URLDecoder.decode(path.substring(PROVISIONING.length()), StandardCharsets.UTF_8.name());
			file = new File(mFolder, code + ".xml");
		} else {
			file = new File(mFolder, URLDecoder.decode(path, StandardCharsets.UTF_8.name()));
		}
		file = file.getCanonicalFile();
		boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile()
				&& file.getPath().startsWith(mFolder.getPath() + File.separator);
		System.err.println("ProvisioningServer: " + exchange.getRequestMethod() + " " + path + " -> " + (found ? file.getName() : "404"));
		byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", !found ? "text/plain"
				: file.getName().endsWith(".xml") ? "application/xml"
				: file.getName().endsWith(".zip") ? "application/zip" : "application/octet-stream");
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		ProvisioningServer server = new ProvisioningServer(new File(args[0]), Integer.parseInt(args[1]));
		System.err.println("ProvisioningServer: serving " + args[0] + " on 127.0.0.1:" + server.getPort());
	}
}
