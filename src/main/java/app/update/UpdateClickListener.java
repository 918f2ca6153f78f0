/*
 * Chooses between installing again and a fresh download using downloadedFile, which InstallTask
 * sets after a successful download.
 */
package app.update;

import com.ys.downloader.MainActivity;

// Installs an already downloaded APK, otherwise starts the download.
public final class UpdateClickListener implements android.view.View.OnClickListener {
    public final MainActivity activity;

    public UpdateClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View v) {
        // isFile sends a recorded file that has since been deleted to a new download.
        if (activity.downloadedFile != null && activity.downloadedFile.isFile()) {
            activity.startInstall(activity.downloadedFile);
        } else {
            activity.startDownload();
        }
    }
}
