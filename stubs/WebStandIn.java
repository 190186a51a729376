/*
 * WebStandIn: a small local HTTP server standing in for the program maker's web services, so
 * the program's web features work on this machine. The program's URL settings
 * (src/main/resources/org/op/video/app/app.properties) point at http://127.0.0.1:8765/.
 *
 *   java stubs/WebStandIn.java PORT DIR
 *
 * POST /contact, /error, /feedback  form posts; each one is kept as DIR/posts/KIND-N.txt
 * GET  /files/PATH                  serves DIR/files/PATH (e.g. files/ffmpeg/win64/ffmpeg.exe)
 * ANY  /licensecheck, /trialcheck   always refuses (403)
 * GET  /                            a plain home page
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class WebStandIn {

	static final AtomicInteger counter = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path dir = Path.of(args[1]).toAbsolutePath();
		Files.createDirectories(dir.resolve("posts"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		for (String kind : new String[] { "contact", "error", "feedback" }) {
			server.createContext("/" + kind, ex -> keepPost(ex, dir, kind));
		}
		server.createContext("/files/", ex -> serveFile(ex, dir.resolve("files")));
		server.createContext("/licensecheck", ex -> reply(ex, 403, "refused"));
		server.createContext("/trialcheck", ex -> reply(ex, 403, "refused"));
		server.createContext("/", ex -> reply(ex, ex.getRequestURI().getPath().equals("/") ? 200 : 404,
				"<html><body><h1>Web stand-in</h1><p>Local stand-in of the program's web services.</p></body></html>"));
		server.start();
		System.out.println("WebStandIn listening on http://127.0.0.1:" + port + "/, data in " + dir);
	}

	/** Keeps the decoded form fields of a post, one "name: value" block each. */
	static void keepPost(HttpExchange ex, Path dir, String kind) throws IOException {
		if (!ex.getRequestMethod().equals("POST")) {
			reply(ex, 405, "POST only");
			return;
		}
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		StringBuilder text = new StringBuilder();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			text.append(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8)).append(": ")
					.append(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)).append("\n");
		}
		Path file = dir.resolve("posts").resolve(kind + "-" + counter.incrementAndGet() + ".txt");
		Files.writeString(file, text.toString());
		System.out.println("kept " + file);
		reply(ex, 200, "OK");
	}

	static void serveFile(HttpExchange ex, Path root) throws IOException {
		Path file = root.resolve(ex.getRequestURI().getPath().substring("/files/".length())).normalize();
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			reply(ex, 404, "not found");
			return;
		}
		ex.sendResponseHeaders(200, Files.size(file));
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(file, out);
		}
	}

	static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
