/*
 * Drives ApkDownloader.download against a loopback TestServer serving 100,000 seeded random bytes,
 * and checks the merged file, the Range headers the server saw and the exact IOException messages.
 * Each test downloads into updates/app.apk under a fresh temporary folder, with an ActivityHolder
 * that holds no activity. The cases are a twelve-part ranged download, a single stream resumed
 * after a cut reply, parts of a failed run followed by a changed ETag, an already verified file, a
 * checksum mismatch, and malformed or failing replies.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.update.ActivityHolder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] data = new byte[100_000];
    private final ActivityHolder noActivity = new ActivityHolder(null);

    public ApkDownloaderTest() {
        // Seed 7 gives the same bytes, and so the same SHA-256, on every run.
        new Random(7).nextBytes(data);
    }

    private String sha256(byte[] bytes) throws Exception {
        return ApkDownloader.toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private File destination() {
        // The updates folder does not exist at the start of a test unless the test creates it, as
        // verifiedDestinationIsNotDownloadedAgain does.
        return new File(folder.getRoot(), "updates/app.apk");
    }

    @Test
    public void rangedServerGetsTwelvePartsMergedAndVerified() throws Exception {
        try (TestServer server = new TestServer(TestServer.ranged(data))) {
            ApkDownloader.download(server.url("/app.apk"), data.length, sha256(data), destination(), noActivity);
            assertArrayEquals(data, Files.readAllBytes(destination().toPath()));
            // One bytes=0-0 probe plus twelve chunks. For 100,000 bytes a chunk is ceil(100000 /
            // 12) = 8334 bytes, so the last one starts at 11 * 8334 = 91674 and ends at byte
            // 99999.
            assertEquals(13, server.ranges.size());
            assertTrue(server.ranges.contains("bytes=91674-99999"));
            String[] left = destination().getParentFile().list();
            // Only app.apk is left in the folder, so no part files survive the merge.
            assertEquals(1, left.length);
        }
    }

    @Test
    public void singleStreamRetriesAndResumesFromDisk() throws Exception {
        final AtomicBoolean cut = new AtomicBoolean();
        try (TestServer server = new TestServer(exchange -> {
            final String range = exchange.getRequestHeaders().getFirst("Range");
            // The probe carries a Range header, so only the first request without one is cut
            // short.
            if (range == null && cut.compareAndSet(false, true)) {
                // The first full reply stops halfway.
                exchange.sendResponseHeaders(200, data.length);
                final OutputStream body = exchange.getResponseBody();
                body.write(data, 0, 40_000);
                body.flush();
                exchange.close();
            } else if (range != null && range.endsWith("-")) {
                TestServer.ranged(data).handle(exchange);
            } else {
                // The bytes=0-0 probe lands here and gets the whole file with 200, after which the
                // downloader asks for the whole file in one stream.
                TestServer.reply(exchange, 200, null, data);
            }
        })) {
            ApkDownloader.download(server.url("/app.apk"), 0L, sha256(data), destination(), noActivity);
            assertArrayEquals(data, Files.readAllBytes(destination().toPath()));
            assertEquals("bytes=0-0", server.ranges.get(0));
            assertEquals("null", server.ranges.get(1));
            // The retry asks for everything from a nonzero offset onward, resuming from the bytes
            // already on disk rather than from zero.
            assertTrue(server.ranges.get(2).matches("bytes=[1-9]\\d*-"));
        }
    }

    @Test
    public void partsOfAnEarlierFileAtTheSameUrlAreNotResumed() throws Exception {
        final byte[] newer = new byte[data.length];
        new Random(8).nextBytes(newer);
        final AtomicReference<byte[]> served = new AtomicReference<>(data);
        try (TestServer server = new TestServer(exchange -> {
            final byte[] bytes = served.get();
            // The ETag is the only header that differs between the two files.
            exchange.getResponseHeaders().set("ETag", bytes == data ? "\"1\"" : "\"2\"");
            // Only the last chunk of the first file fails, so the first run ends with HTTP 500
            // while the other chunks can complete.
            if (bytes == data && "bytes=91674-99999".equals(exchange.getRequestHeaders().getFirst("Range"))) {
                TestServer.reply(exchange, 500, null, new byte[0]);
            } else {
                TestServer.ranged(bytes).handle(exchange);
            }
        })) {
            try {
                ApkDownloader.download(server.url("/app.apk"), 0L, null, destination(), noActivity);
                fail();
            } catch (IOException expected) {
                assertEquals("HTTP 500", expected.getMessage());
            }
            served.set(newer);
            ApkDownloader.download(server.url("/app.apk"), 0L, null, destination(), noActivity);
            // The checksum is null here, so only this exact comparison shows that no part of the
            // earlier file was merged into the newer one.
            assertArrayEquals(newer, Files.readAllBytes(destination().toPath()));
        }
    }

    @Test
    public void verifiedDestinationIsNotDownloadedAgain() throws Exception {
        // Any request would get 500, so a successful call shows that no request was sent at all.
        try (TestServer server = new TestServer(exchange -> TestServer.reply(exchange, 500, null, new byte[0]))) {
            destination().getParentFile().mkdirs();
            Files.write(destination().toPath(), data);
            ApkDownloader.download(server.url("/app.apk"), data.length, sha256(data), destination(), noActivity);
            assertTrue(server.ranges.isEmpty());
        }
    }

    @Test
    public void checksumMismatchFailsAndRemovesTheFile() throws Exception {
        try (TestServer server = new TestServer(TestServer.ranged(data))) {
            try {
                // The hash of a single zero byte cannot match the data, so verification fails
                // after the download.
                ApkDownloader.download(server.url("/app.apk"), data.length, sha256(new byte[1]), destination(), noActivity);
                fail();
            } catch (IOException expected) {
                assertEquals("APK length or SHA-256 verification failed", expected.getMessage());
            }
            // The file that failed verification is deleted, not left at the destination.
            assertFalse(destination().exists());
        }
    }

    @Test
    public void badRepliesFail() throws Exception {
        // The Content-Range lacks its /total part, so ContentRange.parse rejects it.
        assertFails("Invalid Content-Range: bytes 0-0", exchange -> TestServer.reply(exchange, 206, "bytes 0-0", new byte[1]));
        // The probe asks for bytes 0-0, and a reply naming bytes 0-9 is rejected.
        assertFails("Invalid probe Content-Range", exchange -> TestServer.reply(exchange, 206, "bytes 0-9/10", new byte[10]));
        assertFails("HTTP 500", exchange -> TestServer.reply(exchange, 500, null, new byte[0]));
        // The probe reports a total of 5 against the expected 100,000.
        assertFails("APK size changed: expected 100000 but server reports 5", exchange -> TestServer.reply(exchange, 206, "bytes 0-0/5", new byte[1]));
        // Every chunk gets 200, which cannot go into one part.
        assertFails("HTTP 200", exchange -> {
            if ("bytes=0-0".equals(exchange.getRequestHeaders().getFirst("Range"))) {
                TestServer.reply(exchange, 206, "bytes 0-0/" + data.length, new byte[1]);
            } else {
                TestServer.reply(exchange, 200, null, data);
            }
        });
    }

    private void assertFails(String message, com.sun.net.httpserver.HttpHandler handler) throws Exception {
        try (TestServer server = new TestServer(handler)) {
            ApkDownloader.download(server.url("/app.apk"), data.length, "", destination(), noActivity);
            // The catch takes only IOException, so if download succeeds, the AssertionError from
            // fail(message) escapes it and fails the test with the expected message.
            fail(message);
        } catch (IOException expected) {
            assertEquals(message, expected.getMessage());
        }
    }
}
