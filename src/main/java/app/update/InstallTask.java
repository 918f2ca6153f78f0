/*
 * UpdateDownloadTask posts mode 1 only after the file has passed verifyPackage.
 */
package app.update;

import com.ys.downloader.MainActivity;

// Mode 0 verifies and installs the APK; other modes record the finished download and start the install.
public final class InstallTask implements Runnable {
    public final MainActivity activity;
    public final java.io.File file;
    public final int mode;

    public InstallTask(MainActivity activity, java.io.File file, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                try {
                    activity.verifyPackage(file);
                    activity.installApk(file);
                } catch (Exception error) {
                    // The error is reposted so that MessageTask shows it, reading the exception
                    // message with its fallback.
                    activity.mainHandler.post(new MessageTask(activity, error, 0));
                }
                break;
            default:
                // Recording the file lets the next click install it without downloading again, and
                // clearing working marks the job finished before the install starts.
                activity.downloadedFile = file;
                activity.working = false;
                activity.startInstall(file);
                break;
        }
    }
}
