/*
 * Passed to ApkDownloader.download and kept as each DownloadTask's listener.
 */
package app.update;

import com.ys.downloader.MainActivity;

// Activity reference handed to the downloader.
public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
