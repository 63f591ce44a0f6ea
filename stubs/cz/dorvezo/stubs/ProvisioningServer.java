// STAND-IN for the provider's provisioning server, which can't be had here.
package cz.dorvezo.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * A small local HTTP server on 127.0.0.1 that stands in for the provisioning server: {@code GET /provisioning/<code>}
 * answers the file {@code <code>.xml} of its folder, any other {@code GET /<path>} the file at that path in the folder
 * (a theme zip, say); what the folder doesn't hold is 404. The caller gives the port: the one in the app's
 * {@code provisioning_url} setting. Run alone: {@code java cz.dorvezo.stubs.ProvisioningServer <folder> <port>}.
 */
public final class ProvisioningServer extends LocalServer {
	private static final String PROVISIONING = "/provisioning/";

	private final File mFolder;

	public ProvisioningServer(File folder, int port) throws IOException {
		super(port);
		mFolder = folder.getCanonicalFile();
		start();
	}

	@Override
	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		File file;
		if (path.startsWith(PROVISIONING)) {
			String code = URLDecoder.decode(path.substring(PROVISIONING.length()), StandardCharsets.UTF_8.name());
			file = new File(mFolder, code + ".xml");
		} else {
			file = new File(mFolder, URLDecoder.decode(path, StandardCharsets.UTF_8.name()));
		}
		respondWithFile(exchange, mFolder, file);
	}

	public static void main(String[] args) throws IOException {
		new ProvisioningServer(new File(args[0]), Integer.parseInt(args[1]));
	}
}
