/*
 * One parsed Content-Range value, as the probe, a resumed single stream and each chunk receive it.
 */
package app.download;

import java.io.IOException;
import java.util.regex.Matcher;

// Inclusive byte range start..end of a file of total bytes.
public final class ContentRange {
    public final long start;
    public final long end;
    public final long total;

    public ContentRange(long start, long end, long total) {
        this.start = start;
        this.end = end;
        this.total = total;
    }

    // Throws IOException for a missing or malformed header, since every caller is on an I/O path.
    public static ContentRange parse(String value) throws IOException {
        final Matcher matcher = value == null ? null : ApkDownloader.contentRangePattern.matcher(value.trim());
        if (matcher == null || !matcher.matches()) {
            throw new IOException("Invalid Content-Range: " + value);
        }
        return new ContentRange(Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2)), Long.parseLong(matcher.group(3)));
    }
}
