/*
 * Stand-in for the app's content service, which can't be had here. A small HTTP server on the JDK
 * alone that serves, from a data folder: the update check, the card feed and the card images, and
 * keeps the cards that are shared (upload and download, with the app's API key).
 *
 *   java stubs/service/contentservice/ContentService.java PORT DATA_DIR [STRINGS_XML]
 *
 * DATA_DIR holds feed.xml and the images under the paths that the feed's imagePath values name.
 * The API key is the app's own setting, read from STRINGS_XML (default: the app's strings.xml).
 */
package contentservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentService {
    private static final String CARDS = "/api/cards";

    public static void main(String[] args) throws IOException {
        Path strings = Path.of(args.length > 2 ? args[2] : "src/main/res/values/strings.xml");
        start(Integer.parseInt(args[0]), Path.of(args[1]), strings);
        System.out.println("Content service on port " + args[0] + " serving " + args[1]);
    }

    public static HttpServer start(int port, Path dataDir, Path stringsXml) throws IOException {
        String key = readKey(stringsXml);
        Map<String, byte[]> sharedCards = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);

        server.createContext("/api/update/", exchange -> {
            String dateCode = exchange.getRequestURI().getPath().substring("/api/update/".length());
            boolean newer = !dateCode.equals(nextMobilePush(Files.readString(dataDir.resolve("feed.xml"))));
            send(exchange, newer ? 200 : 204, newer ? "update ready".getBytes(StandardCharsets.UTF_8) : null, "text/plain");
        });
        server.createContext("/api/feed", exchange ->
                send(exchange, 200, Files.readAllBytes(dataDir.resolve("feed.xml")), "application/xml; charset=utf-8"));
        server.createContext("/media/", exchange -> {
            Path file = dataDir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(dataDir.normalize()) && Files.isRegularFile(file);
            send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : null, "image/png");
        });
        server.createContext(CARDS, exchange -> {
            if (!key.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
                send(exchange, 401, null, "text/plain");
            } else if (exchange.getRequestMethod().equals("POST")) {
                String id = UUID.randomUUID().toString();
                sharedCards.put(id, exchange.getRequestBody().readAllBytes());
                String link = "http://" + exchange.getRequestHeaders().getFirst("Host") + CARDS + "/" + id;
                send(exchange, 201, link.getBytes(StandardCharsets.UTF_8), "text/plain");
            } else {
                String path = exchange.getRequestURI().getPath();
                byte[] card = path.startsWith(CARDS + "/") ? sharedCards.get(path.substring(CARDS.length() + 1)) : null;
                send(exchange, card != null ? 200 : 404, card, "application/json");
            }
        });
        server.start();
        return server;
    }

    static String nextMobilePush(String feed) {
        Matcher m = Pattern.compile("<nextMobilePush>(.*?)</nextMobilePush>").matcher(feed);
        return m.find() ? m.group(1) : "";
    }

    private static String readKey(Path stringsXml) throws IOException {
        Matcher m = Pattern.compile("name=\"umbraco_service_upload_card_api_key\">([^<]*)<")
                .matcher(Files.readString(stringsXml));
        if (!m.find()) throw new IOException("no API key in " + stringsXml);
        return m.group(1);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }
}
