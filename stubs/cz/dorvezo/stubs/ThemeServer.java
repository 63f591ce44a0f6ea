// STAND-IN for a provider's theme host behind a certificate that no authority signed, which can't be had here.
package cz.dorvezo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
public final class ThemeServer implements Closeable {
	private static final char[] PASSWORD = "stand-in".toCharArray();

	private final File mFolder;
	private final HttpsServer mServer;

	public ThemeServer(File folder, int port) throws IOException, GeneralSecurityException, InterruptedException {
		mFolder = folder.getCanonicalFile();
		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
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

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		File file = new File(mFolder, URLDecoder.decode(path, StandardCharsets.UTF_8.name())).getCanonicalFile();
		boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile()
				&& file.getPath().startsWith(mFolder.getPath() + File.separator);
		System.err.println("ThemeServer: " + exchange.getRequestMethod() + " " + path + " -> " + (found ? file.getName() : "404"));
		byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", found ? "application/zip" : "text/plain");
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		ThemeServer server = new ThemeServer(new File(args[0]), Integer.parseInt(args[1]));
		System.err.println("ThemeServer: serving " + args[0] + " over HTTPS on 127.0.0.1:" + server.getPort());
	}
}
