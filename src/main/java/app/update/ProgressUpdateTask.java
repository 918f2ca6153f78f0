/*
 * Carries one fixed snapshot of downloaded and total bytes, so each posted update shows matching
 * values.
 */
package app.update;

import com.ys.downloader.MainActivity;

// Updates the progress bar and size text; an unknown total shows an indeterminate bar.
public final class ProgressUpdateTask implements Runnable {
    public final MainActivity activity;
    public final long total;
    public final long downloaded;

    public ProgressUpdateTask(MainActivity activity, long total, long downloaded) {
        this.activity = activity;
        this.total = total;
        this.downloaded = downloaded;
    }

    @Override
    public void run() {
        if (total > 0) {
            activity.progressBar.setIndeterminate(false);
            // Progress is scaled to ten-thousandths, so 512 of 1024 bytes gives 5000; min caps it
            // at 10000 if downloaded exceeds total.
            activity.progressBar.setProgress((int) Math.min(10_000L, downloaded * 10_000L / total));
        } else {
            activity.progressBar.setIndeterminate(true);
        }
        // When the total is unknown, only the downloaded amount is shown, after a label.
        activity.detailView.setText(total > 0
                ? MainActivity.formatSize(downloaded)
                        + " / "
                        + MainActivity.formatSize(total)
                : "已下载 " + MainActivity.formatSize(downloaded));
    }
}
