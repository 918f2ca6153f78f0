/*
 * Stand-in for the app's update server, which can't be had here. It serves one file given on the
 * command line at /app.apk and its update info at /update.json (url, version, size, and the
 * SHA-256 computed from the file). Range requests get 206 with a Content-Range unless ranges are
 * switched off, when every request gets the whole file with 200.
 *
 * java stubs/UpdateServer.java <file> [port] [version] [--no-range]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public static void main(String[] args) throws Exception {
        final HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0,
                args.length > 2 ? args[2] : "1.0", !Arrays.asList(args).contains("--no-range"));
        System.out.println("http://localhost:" + server.getAddress().getPort() + "/update.json");
    }

    public static HttpServer start(Path file, int port, String version, boolean ranges) throws Exception {
        final byte[] data = Files.readAllBytes(file);
        final String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final String base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/update.json", exchange -> send(exchange, 200, null, String.format(
                "{\"url\":\"%s/app.apk\",\"version\":\"%s\",\"size\":%d,\"checksum\":\"%s\"}",
                base, version, data.length, sha256).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/app.apk", exchange -> {
            final String range = exchange.getRequestHeaders().getFirst("Range");
            final Matcher matcher = range == null || !ranges ? null : RANGE.matcher(range);
            if (matcher == null || !matcher.matches()) {
                send(exchange, 200, null, data);
                return;
            }
            final int start = Integer.parseInt(matcher.group(1));
            final int end = matcher.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(matcher.group(2)));
            if (start > end) {
                send(exchange, 416, "bytes */" + data.length, new byte[0]);
                return;
            }
            send(exchange, 206, "bytes " + start + "-" + end + "/" + data.length, Arrays.copyOfRange(data, start, end + 1));
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String contentRange, byte[] body) throws IOException {
        if (contentRange != null) {
            exchange.getResponseHeaders().set("Content-Range", contentRange);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }
}
