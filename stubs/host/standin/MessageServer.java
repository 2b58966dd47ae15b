/*
 * Stand-in for the account server, the file store and the message server the app talks to
 * (through TL.hosts, the storage SDK and the native NLayer library): one in-process server on
 * loopback, free ports. HTTP: dev.reg, usr.auth, PUT/GET <key>.fs, GET of files in its folder.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MessageServer {
	private HttpServer http;
	/** Stored and served files. */
	public final File folder;

	public MessageServer() throws IOException {
		folder = Files.createTempDirectory("standin-server").toFile();
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** The HTTP base URL, ending in '/'. */
	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			if (path.contains("/") || path.startsWith(".")) {
				reply(ex, 404, "");
			} else if ("PUT".equals(ex.getRequestMethod()) && path.endsWith(".fs")) {
				Files.copy(ex.getRequestBody(), new File(folder, path).toPath(),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				reply(ex, 200, "");
			} else {
				File f = new File(folder, path);
				if (!f.isFile()) {
					reply(ex, 404, "");
					return;
				}
				ex.sendResponseHeaders(200, f.length());
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(f.toPath(), out);
				}
			}
		} finally {
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		}
	}
}
