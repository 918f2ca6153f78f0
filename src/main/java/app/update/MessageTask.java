/*
 * Turns a result or failure from background work into a visible change, chosen by mode:
 * UpdateDownloadTask posts mode 2 with its UpdateInfo and mode 1 with a caught exception, and
 * InstallTask posts mode 0.
 */
package app.update;

import com.ys.downloader.MainActivity;

// Runs on the UI thread: shows an error dialog (modes 0 and 1) or the download title (other modes).
public final class MessageTask implements Runnable {
    public final MainActivity activity;
    public final Object payload;
    public final int mode;

    public MessageTask(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void run() {
        // Shown when the exception carries no usable message.
        String fallback = "网络异常，请稍后重试";
        switch (mode) {
            case 0: {
                // In modes 0 and 1 the payload must be an Exception or the cast throws; a null or
                // blank message uses the fallback.
                String message = ((Exception) payload).getMessage();
                activity.showError("无法安装",
                        message != null && !message.trim().isEmpty() ? message : fallback);
                break;
            }
            case 1: {
                String message = ((Exception) payload).getMessage();
                activity.showError("初始化失败",
                        message != null && !message.trim().isEmpty() ? message : fallback);
                break;
            }
            default:
                // Any other mode expects an UpdateInfo; an empty version drops the " v" suffix.
                UpdateInfo info = (UpdateInfo) payload;
                activity.statusView.setText(
                        "正在下载完整应用"
                                + (info.version.isEmpty()
                                        ? ""
                                        : " v" + info.version));
                activity.progressBar.setIndeterminate(false);
                break;
        }
    }
}
