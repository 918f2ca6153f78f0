/*
 * Unchecked wrapper that lets Runnable.run pass download I/O failures upward.
 */
package app.download;

public final class DownloadException extends RuntimeException {
    public DownloadException(Throwable cause) {
        super(cause);
    }
}
