/*
 * Downloads an APK over HTTP into a destination file, checks its length and optional SHA-256, and
 * keeps partial data in a sibling directory so a later call can resume. The download method first
 * probes the server with a one-byte range request. When ranges work and the size is known, it
 * splits the file into equal chunks fetched in parallel as DownloadTask jobs and then joins the
 * part files. Otherwise it streams into one part file, with up to three attempts. Both paths move
 * the result into place, verify it and clear the parts directory. Progress from every path goes
 * through reportProgress, and chunk progress is kept in a shared AtomicLongArray that sumArray
 * totals.
 */
package app.download;

import app.update.ActivityHolder;

import app.update.ProgressUpdateTask;

import com.ys.downloader.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.regex.Pattern;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class ApkDownloader {

    /**
     * Blocks the calling thread until the APK is at destination and verified, or throws. An
     * expectedLength of 0 means the size is unknown, and a null or blank expectedSha256 skips the
     * hash check. A malformed hash throws IllegalArgumentException from normalizeSha256 rather
     * than IOException. downloadUrl must be non-null, since it is trimmed without a check.
     */
    public static void download(String downloadUrl, long expectedLength, String expectedSha256, File destination, ActivityHolder activityHolder) throws IOException {

        if (downloadUrl.trim().isEmpty()) {
            throw new IOException("Missing download URL");
        }
        if (expectedLength < 0L) {
            throw new IOException("Invalid expected size");
        }

        final String normalizedExpectedSha256 = normalizeSha256(expectedSha256);
        // Both the thread pool size and the number of chunks; a value of 1 or less would send every
        // download down the single-stream path.
        final int maxNumThreads = 12;
        // The absolute form gives even a bare relative name a parent directory; a null parent
        // means destination is a filesystem root.
        final File destinationParent = destination.getAbsoluteFile().getParentFile();
        if (destinationParent == null || (!destinationParent.isDirectory() && !destinationParent.mkdirs())) {
            throw new IOException("Cannot create download directory");
        }
        // An existing file that already verifies ends the call without any network access.
        // Reporting its length as both values marks progress as finished. With no expected length
        // and no hash, any existing regular file is accepted.
        if (destination.isFile() && verifyFile(destination, expectedLength, normalizedExpectedSha256)) {
            reportProgress(activityHolder, destination.length(), destination.length());
            return;
        }
        // A file that fails verification is removed so it cannot later be taken for the finished
        // APK.
        if (destination.exists() && !destination.delete()) {
            throw new IOException("Cannot remove stale APK");
        }

        // Partial files live in a directory keyed by URL, size and hash; after the probe, the
        // server's size and validators are checked too, so a resume never mixes different APKs
        final String requestKey = downloadUrl + '\n' + expectedLength + '\n' + normalizedExpectedSha256;
        final String requestDigest;
        try {
            // Hashing the key gives a fixed-length, filesystem-safe name whatever characters the
            // URL holds. SHA-256 support is required of every Java platform, so the catch is not
            // expected to run.
            requestDigest = toHex(MessageDigest.getInstance("SHA-256").digest(requestKey.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }

        // Only the first 24 hex characters (96 bits) of the digest go into the name, giving for
        // example app.apk.parts- followed by 24 hex digits, beside the destination.
        final File partsDirectory = new File(destinationParent, destination.getName() + ".parts-" + requestDigest.substring(0, 24));
        if (!partsDirectory.isDirectory() && !partsDirectory.mkdirs()) {
            throw new IOException("Cannot create partial download directory");
        }

        // Probe whether the server supports range requests and how large the file is
        ProbeResult probe;
        final String probeValidators;
        HttpURLConnection probeConnection = openConnection(downloadUrl);
        try {
            // Asking for just byte 0 lets a range-capable server answer 206 with a Content-Range
            // whose total is the full size, while a server that ignores ranges answers 200.
            probeConnection.setRequestProperty("Range", "bytes=0-0");
            final int probeCode = probeConnection.getResponseCode();
            probeValidators = probeConnection.getHeaderField("ETag") + '\n' + probeConnection.getHeaderField("Last-Modified");
            if (probeCode == HttpURLConnection.HTTP_PARTIAL) {
                final ContentRange contentRange = ContentRange.parse(probeConnection.getHeaderField("Content-Range"));
                // Range support is accepted only from a reply that covers exactly bytes 0-0 and
                // gives a positive total.
                if (contentRange.start != 0L || contentRange.end != 0L || contentRange.total <= 0L) {
                    throw new IOException("Invalid probe Content-Range");
                }
                probe = new ProbeResult(true, contentRange.total);
            } else if (probeCode == HttpURLConnection.HTTP_OK) {
                // A missing Content-Length comes back as -1 and is clamped to 0, meaning unknown
                // size; a 200 reply marks the download as not resumable.
                final long size = Math.max(0L, probeConnection.getContentLengthLong());
                probe = new ProbeResult(false, size);
            } else {
                // Any other status aborts before any data is written.
                throw httpError(probeCode);
            }
        } finally {
            // The probe body is never read; disconnecting releases the connection.
            probeConnection.disconnect();
        }

        final long serverLength = probe.size;
        // The server size is used when known, otherwise the caller's expectedLength, which can
        // still be 0 when the size is fully unknown.
        final long totalLength = serverLength > 0L ? serverLength : expectedLength;
        // A mismatch can be detected only when both sides report a positive size.
        if (expectedLength > 0L && serverLength > 0L && serverLength != expectedLength) {
            throw new IOException("APK size changed: expected " + expectedLength + " but server reports " + serverLength);
        }
        // Parts from an earlier run are kept only while the server reports the same size and
        // validators; otherwise the file behind the URL has changed and they are cleared.
        final File sourceFile = new File(partsDirectory, "source");
        final byte[] source = (serverLength + "\n" + probeValidators).getBytes(StandardCharsets.UTF_8);
        if (!sourceFile.isFile() || !Arrays.equals(source, Files.readAllBytes(sourceFile.toPath()))) {
            final File[] staleFiles = partsDirectory.listFiles();
            if (staleFiles != null) {
                for (File staleFile : staleFiles) {
                    if (!staleFile.delete()) {
                        throw new IOException("Cannot remove stale partial data");
                    }
                }
            }
            Files.write(sourceFile.toPath(), source);
        }

        // The parallel path needs range support and a known total; a 200 probe or an unknown size
        // falls through to the single-stream branch.
        if (probe.resumable && totalLength > 0L && maxNumThreads > 1) {
            // Ceiling division spreads the file over 12 chunks. For example, totalLength 100 gives
            // chunkSize 9, so parts 0 to 10 cover bytes 0 to 98 and part 11 covers only byte 99.
            final long chunkSize = (totalLength + maxNumThreads - 1L) / maxNumThreads;
            // Each slot holds the bytes present for one chunk; sumArray adds the slots to give
            // overall progress.
            final AtomicLongArray partProgress = new AtomicLongArray(maxNumThreads);
            final ExecutorService executor = Executors.newFixedThreadPool(maxNumThreads);
            final ArrayList<Future<?>> tasks = new ArrayList<>();
            try {
                for (int partIndex = 0; partIndex < maxNumThreads; partIndex++) {
                    final long start = partIndex * chunkSize;
                    final long end = Math.min(totalLength - 1L, (partIndex + 1L) * chunkSize - 1L);
                    // For tiny files, ceiling division can leave trailing chunks empty. For
                    // example, totalLength 5 gives chunkSize 1, so parts 5 to 11 start past the
                    // end; they get neither a file nor a task.
                    if (start > end) {
                        partProgress.set(partIndex, 0L);
                        continue;
                    }
                    final File part = new File(partsDirectory, "part" + partIndex);
                    final long expectedPartLength = end - start + 1L;
                    // Part files from an earlier run are kept and counted toward the starting
                    // progress. The directory name includes the request hash and the source check
                    // above cleared it on a change, so they come from the same file.
                    long partLength = part.isFile() ? part.length() : 0L;
                    // A chunk longer than its range cannot be resumed and is discarded.
                    if (partLength > expectedPartLength) {
                        if (!part.delete()) {
                            throw new IOException("Cannot remove oversized chunk");
                        }
                        partLength = 0L;
                    }
                    partProgress.set(partIndex, partLength);
                    // Each task receives its inclusive byte range, the shared progress array and
                    // its own index into that array.
                    tasks.add(executor.submit(new DownloadTask(downloadUrl, part, start, end, totalLength, partIndex, partProgress, activityHolder)));
                }

                IOException downloadException = null;
                // Reports the resumed total once, before waiting, so the UI reflects the parts
                // already on disk.
                reportProgress(activityHolder, sumArray(partProgress), totalLength);
                // Waits on the futures in submission order and stops at the first failure found in
                // that order, even if a later chunk failed earlier in time.
                for (Future<?> task : tasks) {
                    try {
                        task.get();
                    } catch (InterruptedException exception) {
                        // Restores the interrupt flag before converting to IOException, so callers
                        // can still see the interrupt.
                        Thread.currentThread().interrupt();
                        downloadException = new IOException("Download interrupted", exception);
                        break;
                    } catch (ExecutionException exception) {
                        final Throwable cause = exception.getCause();
                        // A DownloadException wrapper is removed so the caller sees its underlying
                        // cause; a cause that is not an IOException is wrapped in a new one.
                        final Throwable actualCause = cause instanceof DownloadException && cause.getCause() != null ? cause.getCause() : cause;
                        downloadException = actualCause instanceof IOException ? (IOException) actualCause : new IOException("Chunk download failed", actualCause);
                        break;
                    }
                }
                if (downloadException != null) {
                    // Cancelling with interruption asks the other chunks to stop; part files
                    // already written stay on disk for a later resume.
                    for (Future<?> task : tasks) {
                        task.cancel(true);
                    }
                    throw downloadException;
                }
            } finally {
                // shutdownNow in finally releases the pool threads on success and on failure
                // alike.
                executor.shutdownNow();
            }
        } else {
            // Without range support or a known size, the whole APK goes into one part file, with
            // up to three attempts.
            final File singlePart = new File(partsDirectory, "single.part");
            IOException lastException = null;
            boolean downloaded = false;

            for (int attempt = 1; attempt <= 3; attempt++) {
                HttpURLConnection connection = null;
                try {
                    long currentLength = singlePart.isFile() ? singlePart.length() : 0L;
                    // A part longer than the known total cannot be a prefix of the APK, so it is
                    // deleted and the download starts from zero.
                    if (totalLength > 0L && currentLength > totalLength) {
                        if (!singlePart.delete()) {
                            throw new IOException("Cannot reset partial APK");
                        }
                        currentLength = 0L;
                    }
                    // An already complete part skips the network and goes straight to the move
                    // below.
                    if (totalLength > 0L && currentLength == totalLength) {
                        reportProgress(activityHolder, currentLength, totalLength);
                        downloaded = true;
                        break;
                    }
                    connection = openConnection(downloadUrl);
                    // Only a non-empty part asks the server to continue from its end; for example,
                    // 4096 bytes on disk sends bytes=4096-.
                    if (currentLength > 0L) {
                        connection.setRequestProperty("Range", "bytes=" + currentLength + "-");
                    }

                    final int responseCode = connection.getResponseCode();
                    // Appending needs both data on disk and a 206 reply. A 200 reply carries the
                    // whole file, and the part is then opened without append, which truncates it.
                    final boolean appendMode = currentLength > 0L && responseCode == HttpURLConnection.HTTP_PARTIAL;
                    long declaredLength;
                    if (appendMode) {
                        final ContentRange resumedRange = ContentRange.parse(connection.getHeaderField("Content-Range"));
                        // The resumed range must start exactly at the current file length and,
                        // when the size is known, report the same total; otherwise the new bytes
                        // would not line up with those on disk.
                        if (resumedRange.start != currentLength || (totalLength > 0L && resumedRange.total != totalLength)) {
                            throw new IOException("Resume Content-Range mismatch");
                        }
                        declaredLength = resumedRange.total;
                    } else {
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            throw httpError(responseCode);
                        }
                        final long responseLength = connection.getContentLengthLong();
                        // In both branches declaredLength is the full file size; it stays 0 when
                        // neither the probe nor this response gives a length.
                        declaredLength = totalLength > 0L ? totalLength : Math.max(0L, responseLength);
                        // An absent Content-Length (-1) skips this comparison.
                        if (totalLength > 0L && responseLength >= 0L && responseLength != totalLength) {
                            throw new IOException("APK Content-Length mismatch");
                        }
                        // A full response restarts the file from the beginning
                        currentLength = 0L;
                    }

                    try (InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(singlePart, appendMode))
                    ) {
                        final byte[] buffer = new byte[64 * 1024];
                        int lastRead;
                        while ((lastRead = inputStream.read(buffer)) != -1) {
                            // The check runs before each write, so the part file never grows past
                            // the declared size.
                            if (declaredLength > 0L && currentLength + lastRead > declaredLength) {
                                throw new IOException("APK exceeds expected length");
                            }
                            outputStream.write(buffer, 0, lastRead);
                            currentLength += lastRead;
                            // Progress is reported against declaredLength, so for an unknown size
                            // the total passed is 0.
                            reportProgress(activityHolder, currentLength, declaredLength);
                        }
                    }
                    // With an unknown size, any clean end of stream counts as complete. With a
                    // known size, a short body makes the next attempt resume from the new file
                    // length.
                    if (declaredLength <= 0L || currentLength == declaredLength) {
                        connection.disconnect();
                        downloaded = true;
                        break;
                    }
                    lastException = new IOException("Unexpected EOF in APK");
                } catch (IOException exception) {
                    // I/O failures are recorded and retried; after the third attempt the last one
                    // recorded is thrown.
                    lastException = exception;
                } catch (RuntimeException | Error exception) {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    throw exception;
                }
                // The delay grows linearly: 500 ms after the first failure, 1000 ms after the
                // second and none after the third.
                if (attempt < 3) {
                    try {
                        Thread.sleep(attempt * 500L);
                    } catch (InterruptedException exception) {
                        Thread.currentThread().interrupt();
                        if (connection != null) {
                            connection.disconnect();
                        }
                        throw new IOException("Download interrupted", exception);
                    }
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            if (!downloaded) {
                // Falls back to a generic message if no exception was recorded.
                throw lastException == null ? new IOException("APK download failed") : lastException;
            }

            // The part is checked once more before the move.
            if (!singlePart.isFile()) {
                throw new IOException("Partial APK is missing");
            }
            // moveFile replaces the destination, so the part becomes the APK here; verification
            // follows below.
            moveFile(singlePart, destination);
        }

        // The parallel path joins its parts after the branch, appending the part files in index
        // order into merged.apk.
        if (probe.resumable && totalLength > 0L && maxNumThreads > 1) {
            final File merged = new File(partsDirectory, "merged.apk");
            // A merged file left from an earlier run is removed first.
            if (merged.exists() && !merged.delete()) {
                throw new IOException("Cannot reset merged APK");
            }
            try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(merged))) {
                final byte[] buffer = new byte[64 * 1024];
                // Stops at the first index with no part file, as with the trailing empty chunks
                // that never received one.
                for (int partIndex = 0; ; partIndex++) {
                    final File part = new File(partsDirectory, "part" + partIndex);
                    if (!part.isFile()) {
                        break;
                    }
                    try (InputStream inputStream = new BufferedInputStream(new FileInputStream(part))) {
                        int lastRead;
                        while ((lastRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, lastRead);
                        }
                    }
                }
            }
            // moveFile replaces the destination, so the merged file becomes the APK.
            moveFile(merged, destination);
        }

        // The final check uses the same length rule as the parallel split: server size when known,
        // otherwise the caller's, with 0 skipping the length check. A failing file is deleted so
        // the next call downloads it again.
        if (!verifyFile(destination, totalLength > 0L ? totalLength : expectedLength, normalizedExpectedSha256)) {
            if (destination.exists()) {
                destination.delete();
            }
            throw new IOException("APK length or SHA-256 verification failed");
        }

        reportProgress(activityHolder, destination.length(), destination.length());

        // Cleanup runs only after verification passes. If any earlier step throws, the directory
        // stays with its parts for resuming. Delete failures are ignored here because the APK is
        // already in place.
        final File[] partialFiles = partsDirectory.listFiles();
        if (partialFiles != null) {
            for (File partialFile : partialFiles) {
                partialFile.delete();
            }
        }
        partsDirectory.delete();
    }

    /**
     * Fetches the inclusive byte range start..end into part, appending to whatever the file
     * already holds, with up to three attempts and the same linear backoff as the single-stream
     * path. It keeps partProgress[partIndex] equal to the bytes on disk for this chunk and reports
     * the array's sum after each read.
     */
    public static void downloadChunk(String apkUrl, File part, long start, long end, long totalLength, int partIndex, AtomicLongArray partProgress, ActivityHolder activityHolder) throws IOException {

        final long expectedChunkLength = end - start + 1L;
        IOException lastException = null;

        for (int attempt = 1; attempt <= 3; attempt++) {
            HttpURLConnection connection = null;
            try {
                long downloaded = part.isFile() ? part.length() : 0L;
                // A part completed by an earlier run needs no request.
                if (downloaded == expectedChunkLength) {
                    partProgress.set(partIndex, downloaded);
                    reportProgress(activityHolder, sumArray(partProgress), totalLength);
                    return;
                }
                if (downloaded > expectedChunkLength) {
                    if (!part.delete()) {
                        throw new IOException("Cannot reset oversized chunk");
                    }
                    partProgress.set(partIndex, 0L);
                    downloaded = 0L;
                }
                // Resumes inside the chunk; for example, start 900, end 1799 and 300 bytes on disk
                // request bytes=1200-1799.
                final long requestedStart = start + downloaded;
                connection = openConnection(apkUrl);
                connection.setRequestProperty("Range", "bytes=" + requestedStart + "-" + end);
                int responseCode = connection.getResponseCode();
                // A 200 reply would carry the whole file, which cannot go into one chunk, so any
                // status other than 206 fails the attempt.
                if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    throw httpError(responseCode);
                }
                final ContentRange contentRange = ContentRange.parse(connection.getHeaderField("Content-Range"));
                // All three fields must match the request, including the total learned from the
                // probe.
                if (contentRange.start != requestedStart || contentRange.end != end || contentRange.total != totalLength) {
                    throw new IOException("Chunk Content-Range mismatch");
                }
                final long contentLength = connection.getContentLengthLong();
                if (contentLength >= 0L && contentLength != end - requestedStart + 1L) {
                    throw new IOException("Chunk Content-Length mismatch");
                }
                try (InputStream inputStream = new BufferedInputStream(connection.getInputStream()); OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(part, true))) {
                    final byte[] buffer = new byte[64 * 1024];
                    long remaining = end - requestedStart + 1L;
                    int lastRead;
                    // Each read is capped at the bytes still remaining, so the loop never consumes
                    // past end even if the server sends more. End of stream before remaining
                    // reaches zero fails the attempt.
                    while (remaining > 0) {
                        lastRead = inputStream.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                        if (lastRead < 0) {
                            throw new IOException("Unexpected EOF in chunk");
                        }
                        outputStream.write(buffer, 0, lastRead);
                        downloaded += lastRead;
                        remaining -= lastRead;
                        partProgress.set(partIndex, downloaded);
                        reportProgress(activityHolder, sumArray(partProgress), totalLength);
                    }
                }
                // The size on disk is checked after the streams close, and closing flushes the
                // buffered output.
                if (part.length() != expectedChunkLength) {
                    throw new IOException("Incomplete chunk");
                }
                partProgress.set(partIndex, expectedChunkLength);
                reportProgress(activityHolder, sumArray(partProgress), totalLength);
                connection.disconnect();
                return;
            } catch (IOException exception) {
                lastException = exception;
                // On failure the slot is reset to the real file length, which may include bytes
                // flushed before the error, so the next attempt and the overall sum agree with the
                // disk.
                partProgress.set(partIndex, part.isFile() ? part.length() : 0L);
            } catch (RuntimeException | Error exception) {
                if (connection != null) {
                    connection.disconnect();
                }
                throw exception;
            }
            if (attempt < 3) {
                try {
                    Thread.sleep(attempt * 500L);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    if (connection != null) {
                        connection.disconnect();
                    }
                    throw new IOException("Download interrupted", exception);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after three failed attempts.
        throw lastException == null ? new IOException("Chunk download failed") : lastException;
    }

    /**
     * Writes two lowercase hex digits per byte; masking with 0xff maps negative bytes to 80
     * through ff, so a 32-byte SHA-256 digest becomes 64 characters.
     */
    public static String toHex(byte[] bytes) {
        final StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            stringBuilder.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return stringBuilder.toString();
    }

    /**
     * Turns an unexpected status code into an IOException, so the retry loops treat it like any
     * other I/O failure.
     */
    public static IOException httpError(int responseCode) {
        return new IOException("HTTP " + responseCode);
    }

    /**
     * Replaces destination with source, trying a rename first and copying only when the rename
     * fails.
     */
    public static void moveFile(File source, File destination) throws IOException {
        if (destination.exists() && !destination.delete()) {
            throw new IOException("Cannot replace stale APK");
        }
        if (source.renameTo(destination)) {
            return;
        }
        // Rename can fail across file systems, so fall back to copying
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(source)); OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destination))
        ) {
            final byte[] buffer = new byte[64 * 1024];
            int lastRead;
            while ((lastRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, lastRead);
            }
        } catch (IOException exception) {
            // A partly written destination is removed so it cannot be mistaken for a complete APK.
            if (destination.exists()) {
                destination.delete();
            }
            throw exception;
        }
        // If the source cannot be deleted after a successful copy, its deletion is deferred to JVM
        // exit.
        if (!source.delete()) {
            source.deleteOnExit();
        }
    }

    /**
     * Returns an empty string for null or blank input, which means no hash check. Otherwise the
     * value is trimmed and lowercased and must be exactly 64 hex digits; anything else throws
     * IllegalArgumentException.
     */
    public static String normalizeSha256(String value) {
        if (value == null) {
            return "";
        }
        final String normalized = value.trim().toLowerCase(Locale.US);
        if (normalized.isEmpty()) {
            return "";
        }
        if (!normalized.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid SHA-256");
        }
        return normalized;
    }

    /**
     * Returns a configured connection that has not yet sent its request; callers can still add
     * headers such as Range before getResponseCode sends it.
     */
    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Values are milliseconds: 15 seconds to connect and 20 seconds without data on a read.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(true);
        // Asks for an unencoded body, so byte counts and Content-Range offsets refer to the raw
        // APK bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "YsApp-ApkDownload/1");
        return connection;
    }

    /**
     * Called from the downloading threads. It posts a ProgressUpdateTask through the activity's
     * handler at most once per 100 ms, using the activity's lastProgressUpdate as the shared
     * timestamp.
     */
    public static void reportProgress(ActivityHolder activityHolder, long downloaded, long totalLength) {
        try {
            final MainActivity activity = activityHolder.activity;
            final long now = System.currentTimeMillis();
            // Throttle UI updates, but always deliver the final one
            if (now - activity.lastProgressUpdate >= 100L || (totalLength > 0L && downloaded >= totalLength)) {
                activity.lastProgressUpdate = now;
                activity.mainHandler.post(new ProgressUpdateTask(activity, totalLength, downloaded));
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Reads each slot separately, so while chunks are still running the total is a snapshot that
     * can mix moments.
     */
    public static long sumArray(AtomicLongArray values) {
        long result = 0L;
        for (int index = 0; index < values.length(); index++) {
            result += values.get(index);
        }
        return result;
    }

    /**
     * Returns true only when file is a regular file, its length matches expectedLength (unless
     * that is 0 or less), and, for a non-empty expectedSha256, its SHA-256 matches. expectedSha256
     * must be non-null. A read error gives an empty actual hash, which never equals a non-empty
     * expected one, so such errors return false instead of throwing.
     */
    public static boolean verifyFile(File file, long expectedLength, String expectedSha256) {
        if (!file.isFile() || (expectedLength > 0L && file.length() != expectedLength)) {
            return false;
        }
        if (expectedSha256.isEmpty()) {
            return true;
        }
        String actualSha256;
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] buffer = new byte[64 * 1024];
            int lastRead;
            while ((lastRead = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, lastRead);
            }
            actualSha256 = toHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException exception) {
            actualSha256 = "";
        }
        return expectedSha256.equalsIgnoreCase(actualSha256);
    }

    /**
     * Matches a Content-Range value such as bytes 0-0/1048576, capturing start, end and total;
     * CASE_INSENSITIVE accepts the unit in any letter case.
     */
    public static final Pattern contentRangePattern = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)", Pattern.CASE_INSENSITIVE);
}
