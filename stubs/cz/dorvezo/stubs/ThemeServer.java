// STAND-IN for a provider's theme host behind a certificate that no authority signed, which can't be had here.
package cz.dorvezo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small local HTTPS server on 127.0.0.1 whose certificate is self-signed (made with the JDK's keytool when the
 * server starts, for 127.0.0.1), so a client that verifies certificates refuses it until it trusts it by exception.
 * {@code GET /<path>} answers the file at that path in its folder (a theme zip), anything else 404. The caller gives
 * the port. Run alone: {@code java cz.dorvezo.stubs.ThemeServer <folder> <port>}.
 */
public final class ThemeServer extends LocalServer {
	private static final char[] PASSWORD = "stand-in".toCharArray();

	private final File mFolder;

	public ThemeServer(File folder, int port) throws IOException, GeneralSecurityException, InterruptedException {
		super(https(port));
		mFolder = folder.getCanonicalFile();
		start();
	}

	private static HttpsServer https(int port) throws IOException, GeneralSecurityException, InterruptedException {
		HttpsServer server = HttpsServer.create(address(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
		return server;
	}

	private static SSLContext selfSigned() throws IOException, GeneralSecurityException, InterruptedException {
		File store = File.createTempFile("themeserver", ".p12");
		store.delete();
		try {
			String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASSWORD),
					"-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (process.waitFor() != 0) {
				throw new IOException("keytool failed: " + output);
			}
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keyStore.load(in, PASSWORD);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} finally {
			store.delete();
		}
	}

	@Override
	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		respondWithFile(exchange, mFolder, new File(mFolder, URLDecoder.decode(path, StandardCharsets.UTF_8.name())));
	}

	public static void main(String[] args) throws Exception {
		new ThemeServer(new File(args[0]), Integer.parseInt(args[1]));
	}
}
