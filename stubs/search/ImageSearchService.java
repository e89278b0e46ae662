/*
 * Stand-in for the web image-search service the app's search screen asks (the real one can't be
 * had here): a small HTTP server on this machine, run with
 *
 *     java stubs/search/ImageSearchService.java PORT PICTURE_FOLDER
 *
 * GET /customsearch/v1?q=WORDS answers in the shape of an image-search JSON API,
 * {"items":[{"link":...,"image":{"thumbnailLink":...}}]}, one item for each picture of the folder
 * whose file name holds every word searched; GET /images/NAME serves that picture.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

public class ImageSearchService {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File folder = new File(args[1]);
		String base = "http://localhost:" + port;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/customsearch/v1", exchange -> {
			// Only q is read; the real API also requires key and cx, ignored here.
			String words = query(exchange, "q").toLowerCase(Locale.ROOT).trim();
			StringBuilder items = new StringBuilder();
			File[] pictures = folder.listFiles(File::isFile);
			Arrays.sort(pictures);
			for (File picture : pictures) {
				if (words.isEmpty() || !matches(picture.getName(), words))
					continue;
				String link = base + "/images/" + URLEncoder.encode(picture.getName(), StandardCharsets.UTF_8).replace("+", "%20");
				items.append(items.length() == 0 ? "" : ",").append("{\"link\":\"").append(link)
						.append("\",\"image\":{\"thumbnailLink\":\"").append(link).append("\"}}");
			}
			// All matches come in one answer; the real API gives at most ten a page.
			send(exchange, 200, "application/json", ("{\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/images/", exchange -> {
			String name = new File(URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/images/".length()),
					StandardCharsets.UTF_8)).getName();
			File picture = new File(folder, name);
			if (picture.isFile())
				send(exchange, 200, "image/" + name.substring(name.lastIndexOf('.') + 1), Files.readAllBytes(picture.toPath()));
			else
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		System.out.println("Image search service on " + base + "/customsearch/v1, pictures from " + folder.getAbsolutePath());
	}

	private static boolean matches(String fileName, String words) {
		for (String word : words.split("\\s+")) {
			if (!fileName.toLowerCase(Locale.ROOT).contains(word))
				return false;
		}
		return true;
	}

	private static String query(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] parts = pair.split("=", 2);
				if (parts[0].equals(name) && parts.length == 2)
					return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
