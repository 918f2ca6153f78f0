/*
 * The app's only screen. At launch it downloads the full APK through UpdateDownloadTask and hands
 * it to the system installer; the button installs the downloaded file or downloads again. The
 * update address is the system property update.url.
 */
package com.ys.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.download.ApkDownloader;
import app.update.InstallTask;
import app.update.UpdateClickListener;
import app.update.UpdateDownloadTask;
import app.update.UpdateInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Bound to the main looper, so runnables posted to it from worker threads run on the UI
     * thread, where views may be touched.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public TextView statusView;
    public TextView detailView;
    public ProgressBar progressBar;
    // Written by the downloading threads in ApkDownloader.reportProgress.
    public volatile long lastProgressUpdate;
    public File downloadedFile;
    /**
     * Set by startDownload and cleared by showError. While it is true, a further startDownload
     * call returns at once, so a click during a running download starts no second download.
     */
    public boolean working;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusView = findViewById(R.id.status);
        detailView = findViewById(R.id.detail);
        progressBar = findViewById(R.id.progress);
        findViewById(R.id.button).setOnClickListener(new UpdateClickListener(this));
        startDownload();
    }

    public void startDownload() {
        if (working) {
            return;
        }
        working = true;
        progressBar.setIndeterminate(true);
        // The update work runs on its own thread because Android throws on network access from the
        // main thread.
        new Thread(new UpdateDownloadTask(this)).start();
    }

    public void startInstall(File file) {
        new Thread(new InstallTask(this, file, 0)).start();
    }

    // Throws when the file is missing or the platform cannot read it as a package.
    public void verifyPackage(File file) throws IOException {
        // isFile is false both for a missing path and for a directory, so either case gives the
        // missing-file error.
        if (!file.isFile()) {
            throw new IOException("APK file is missing");
        }
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package. The
        // three-byte file in the tests takes this branch.
        if (getPackageManager().getPackageArchiveInfo(file.getPath(), 0) == null) {
            throw new IOException("APK is not a valid Android package");
        }
    }

    public void installApk(File file) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URI carries the absolute path, which ApkProvider.openFile turns back into a File.
        // The MIME type equals the one ApkProvider.getType reports.
        intent.setDataAndType(ApkProvider.uriFor(file), "application/vnd.android.package-archive");
        // The read grant lets the installer open this URI through ApkProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // Clearing working lets the button start the work again after a failure.
    public void showError(String title, String message) {
        working = false;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static String formatSize(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        final String[] units = {"KB", "MB", "GB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is GB, the last one. For
        // example, 1572864 bytes becomes 1536 KB, then "1.5 MB", while 5 TiB stops at "5120.0 GB".
        while (value >= 1024.0 && unit < units.length - 1) {
            value /= 1024.0;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the device locale.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    // Reads {"url", "version", "size", "checksum"} from the update address.
    public static UpdateInfo fetchUpdateInfo() throws Exception {
        // A missing property defaults to an empty string, and the blank check also rejects a value
        // made only of spaces.
        final String address = System.getProperty("update.url", "");
        if (address.trim().isEmpty()) {
            throw new IOException("Missing update address");
        }
        final HttpURLConnection connection = ApkDownloader.openConnection(address);
        try {
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw ApkDownloader.httpError(responseCode);
            }
            // Reads the whole body into memory in 8 KB blocks until read returns -1 at the end of
            // the stream.
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream inputStream = connection.getInputStream()) {
                final byte[] buffer = new byte[8192];
                int lastRead;
                while ((lastRead = inputStream.read(buffer)) != -1) {
                    body.write(buffer, 0, lastRead);
                }
            }
            final JSONObject json = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            // getString throws JSONException when url is absent, hence the throws Exception.
            // optString and optLong give an empty string and 0 for absent keys.
            return new UpdateInfo(json.getString("url"), json.optString("version"), json.optLong("size"), json.optString("checksum"));
        } finally {
            // Runs in finally, so the connection is released after HTTP, I/O and JSON failures
            // alike.
            connection.disconnect();
        }
    }
}
