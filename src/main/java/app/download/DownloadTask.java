/*
 * Holds every argument for one ranged download call so the call can run on another thread as a
 * Runnable. Tasks for the same file share the progress array and listener, and start, end, total
 * and partIndex pass through unchanged to ApkDownloader.downloadChunk.
 */
package app.download;

// Downloads one part of the APK; I/O failures are rethrown unchecked.
public final class DownloadTask implements Runnable {
    public final java.io.File file;
    public final java.util.concurrent.atomic.AtomicLongArray progress;
    public final app.update.ActivityHolder listener;
    public final String url;
    public final long end;
    public final long total;
    public final long start;
    public final int partIndex;

    public DownloadTask(
            String url,
            java.io.File file,
            long start,
            long end,
            long total,
            int partIndex,
            java.util.concurrent.atomic.AtomicLongArray progress,
            app.update.ActivityHolder listener) {
        this.url = url;
        this.file = file;
        this.start = start;
        this.end = end;
        this.total = total;
        this.partIndex = partIndex;
        this.progress = progress;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            ApkDownloader.downloadChunk(
                    url,
                    file,
                    start,
                    end,
                    total,
                    partIndex,
                    progress,
                    listener);
        } catch (java.io.IOException e) {
            // The wrapping is needed because run cannot declare IOException, and the original
            // exception stays attached as the cause for whoever catches it.
            throw new DownloadException(e);
        }
    }
}
