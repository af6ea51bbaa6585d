// A plain stand-in for the SDK's ad server (ads.sdkhost.example and ads-test.sdkhost.example),
// which can't be had here. JDK only: java stubs/AdServer.java PORT FOLDER
// For each POST to /2/bid it prints the Host header and the JSON body, and answers with
// FOLDER/<zid>.json as it is, or 404 where there is no such file.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {
	private static final Pattern ZID = Pattern.compile("\"zid\"\\s*:\\s*\"([^\"]*)\"");

	public static void main(String[] args) throws Exception {
		final Path folder = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/2/bid", (HttpExchange exchange) -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("Host: " + exchange.getRequestHeaders().getFirst("Host"));
			System.out.println(body);
			Matcher zid = ZID.matcher(body);
			Path ad = zid.find() ? folder.resolve(zid.group(1) + ".json") : null;
			if (!"POST".equals(exchange.getRequestMethod()) || ad == null || !Files.isRegularFile(ad)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] answer = Files.readAllBytes(ad);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, answer.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("AdServer listening on 127.0.0.1:" + args[0] + ", ads from " + folder);
	}
}
