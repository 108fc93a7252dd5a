/*
 * Stand-in for the comic JSON API and its image host, which can't be reached from here. It serves,
 * on 127.0.0.1 port 80, from the folder given (stubs/ by default):
 *   /info.0.json     the newest comic of comics/ (one N.json file per comic)
 *   /N/info.0.json   comic N, or 404 when there is none
 *   /comics/NAME     the image img/NAME, the file part of each comic's img URL
 * stubs/hosts points the app's host names here. Run alone: java stubs/comicapi/ComicApiStub.java
 */
package comicapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Serves comic JSON and images from a folder on loopback port 80, matching the path against COMIC
 * or IMAGE; any other path or a missing file gets 404. Unlike a real image host, every image is
 * labelled image/png whatever its format, and an empty comics folder makes the newest comic
 * 0.json.
 */
public class ComicApiStub {
    private static final Pattern COMIC = Pattern.compile("/(?:(\\d+)/)?info\\.0\\.json");
    private static final Pattern IMAGE = Pattern.compile("/comics/([\\w.-]+)");

    public static void main(String[] args) throws IOException {
        if (!start(Paths.get(args.length > 0 ? args[0] : "stubs"))) {
            System.out.println("A server already listens on port 80.");
        }
    }

    /**
     * Starts the server unless one already listens on port 80; tells whether it started.
     */
    public static boolean start(Path dir) throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        } catch (BindException e) {
            return false;
        }
        server.createContext("/", exchange -> handle(exchange, dir));
        server.start();
        return true;
    }

    private static void handle(HttpExchange exchange, Path dir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher comic = COMIC.matcher(path);
        Matcher image = IMAGE.matcher(path);
        Path file = null;
        String type = "application/json";
        if (comic.matches()) {
            String num = comic.group(1) != null ? comic.group(1) : "" + newest(dir.resolve("comics"));
            file = dir.resolve("comics").resolve(num + ".json");
        } else if (image.matches()) {
            file = dir.resolve("img").resolve(image.group(1));
            type = "image/png";
        }
        if (file == null || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static int newest(Path comics) throws IOException {
        try (Stream<Path> files = Files.list(comics)) {
            return files.map(f -> f.getFileName().toString())
                    .filter(name -> name.matches("\\d+\\.json"))
                    .mapToInt(name -> Integer.parseInt(name.substring(0, name.length() - 5)))
                    .max().orElse(0);
        }
    }
}
