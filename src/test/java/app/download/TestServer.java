/*
 * Runs an HTTP server on a free loopback port. Its /app.apk context records each request's Range
 * header before handing the request to the test's handler. Tests read ranges afterwards to see
 * which requests the downloader made, and set info to choose the /update.json body. Handlers
 * combine the static helpers ranged and reply to build normal or faulty replies.
 */
package app.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Loopback server for the tests: /app.apk runs the given handler, /update.json returns info.
public final class TestServer implements AutoCloseable {
    /**
     * Synchronized because requests are handled on pool threads, several at once. String.valueOf
     * stores an absent Range as "null".
     */
    public final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    public volatile String info = "";
    private final HttpServer server;

    public TestServer(HttpHandler apk) throws IOException {
        // Port 0 lets the system pick a free port, and url reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.apk", exchange -> {
            ranges.add(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            apk.handle(exchange);
        });
        server.createContext("/update.json", exchange -> reply(exchange, 200, null, info.getBytes()));
        // A cached pool answers parallel chunk requests at the same time instead of one after
        // another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    // Answers any bytes=A-B or bytes=A- with 206, and no Range with 200.
    public static HttpHandler ranged(byte[] data) {
        return exchange -> {
            final String range = exchange.getRequestHeaders().getFirst("Range");
            final Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
            if (!matcher.matches()) {
                reply(exchange, 200, null, data);
                return;
            }
            final int start = Integer.parseInt(matcher.group(1));
            // An open range runs to the last byte. For example, bytes=91674- on 100,000 bytes
            // gives bytes 91674-99999/100000, a body of 8326 bytes.
            final int end = matcher.group(2).isEmpty() ? data.length - 1 : Integer.parseInt(matcher.group(2));
            reply(exchange, 206, "bytes " + start + "-" + end + "/" + data.length, Arrays.copyOfRange(data, start, end + 1));
        };
    }

    public static void reply(HttpExchange exchange, int status, String contentRange, byte[] body) throws IOException {
        if (contentRange != null) {
            exchange.getResponseHeaders().set("Content-Range", contentRange);
        }
        // For HttpExchange, -1 means no response body, while 0 would mean a chunked body of any
        // length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
