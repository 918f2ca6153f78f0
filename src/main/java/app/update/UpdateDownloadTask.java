/*
 * The blocking work happens inside run, and every UI change goes through the activity's
 * mainHandler as a posted MessageTask or InstallTask.
 */
package app.update;

import app.download.ApkDownloader;
import com.ys.downloader.MainActivity;

// Fetches the update info, downloads the full APK, verifies it and hands it to the installer.
public final class UpdateDownloadTask implements Runnable {
    public final MainActivity activity;

    public UpdateDownloadTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        android.os.Handler handler = activity.mainHandler;
        try {
            UpdateInfo info = MainActivity.fetchUpdateInfo();
            // Posted before the download starts, so the title and a determinate bar are in place
            // while bytes arrive.
            handler.post(new MessageTask(activity, info, 2));
            // Uses the internal cache when external storage is unavailable.
            java.io.File cache = activity.getExternalCacheDir() != null
                    ? activity.getExternalCacheDir()
                    : activity.getCacheDir();
            java.io.File updateFile = new java.io.File(cache, "updates/yijiban-full.apk");
            ApkDownloader.download(
                    info.url,
                    info.size,
                    info.checksum,
                    updateFile,
                    new ActivityHolder(activity));
            activity.verifyPackage(updateFile);
            handler.post(new InstallTask(activity, updateFile, 1));
        } catch (Exception error) {
            handler.post(new MessageTask(activity, error, 1));
        }
    }
}
