/*
 * Runs MainActivity under Robolectric against a TestServer that serves the build's packaged
 * resources as the APK, with update.url pointed at its /update.json. Each test writes the update
 * info with a chosen checksum and then launches the activity. Download threads post to the main
 * looper, so the tests poll and idle it until an install intent or a dialog appears. They then
 * check the screen, the intent and how many requests the server saw.
 */
package com.ys.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import app.download.ApkDownloader;
import app.download.TestServer;
import app.update.ActivityHolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // The package that the build makes from the manifest, which the platform can read.
    private final byte[] apk;
    private final TestServer server;
    private MainActivity activity;

    public MainActivityTest() throws Exception {
        apk = Files.readAllBytes(Path.of("target/resources.ap_"));
        // JUnit builds a new instance for each test, so each test gets its own server and
        // update.url, and stop closes that server.
        server = new TestServer(TestServer.ranged(apk));
        System.setProperty("update.url", server.url("/update.json"));
    }

    @After
    public void stop() {
        server.close();
    }

    private void launch(String checksum) {
        // The info must be set before setupActivity, because onCreate starts the download
        // immediately.
        server.info = "{\"url\":\"" + server.url("/app.apk") + "\",\"version\":\"2.0\",\"size\":" + apk.length + ",\"checksum\":\"" + checksum + "\"}";
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 20 ms, about 20 seconds. On timeout it returns quietly and
        // leaves the failure to the caller's assertions.
        for (int wait = 0; wait < 1000 && !done.getAsBoolean(); wait++) {
            Thread.sleep(20L);
            // Idling runs the work that other threads have posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent nextInstall() throws InterruptedException {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is kept from inside
        // the lambda rather than fetched again.
        runUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private String dialog() throws InterruptedException {
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void launchDownloadsShowsProgressAndInstallsThenButtonInstallsAgain() throws Exception {
        launch(ApkDownloader.toHex(MessageDigest.getInstance("SHA-256").digest(apk)));
        final Intent install = nextInstall();
        assertNotNull(install);
        assertEquals("正在下载完整应用 v2.0", activity.statusView.getText().toString());
        // 10_000 is what a finished download shows, as
        // progressIsThrottledButTheLastUpdateAlwaysShows also finds for 100 of 100.
        assertEquals(10_000, activity.progressBar.getProgress());
        assertEquals(MainActivity.formatSize(apk.length) + " / " + MainActivity.formatSize(apk.length), activity.detailView.getText().toString());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(activity.downloadedFile.getAbsolutePath(), install.getData().getPath());
        final int requests = server.ranges.size();

        activity.findViewById(R.id.button).performClick();
        assertNotNull(nextInstall());
        // The button's second install sends no new request to the server.
        assertEquals(requests, server.ranges.size());
    }

    @Test
    public void downloadFailureShowsDialogAndButtonDownloadsAgain() throws Exception {
        // Thirty-two zero bytes in hex cannot match the package's SHA-256, so verification fails.
        launch(ApkDownloader.toHex(new byte[32]));
        assertEquals("初始化失败: APK length or SHA-256 verification failed", dialog());
        assertFalse(activity.working);
        final int requests = server.ranges.size();

        activity.findViewById(R.id.button).performClick();
        runUntil(() -> !activity.working);
        // Only the probe goes out again: the parts kept on disk are reused.
        assertEquals(requests + 1, server.ranges.size());
    }

    @Test
    public void unreadablePackageShowsInstallDialog() throws Exception {
        launch("");
        nextInstall();
        final File broken = new File(activity.getCacheDir(), "broken.apk");
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        // Swapping in an unparsable file makes the button's install path fail in verifyPackage.
        activity.downloadedFile = broken;

        activity.findViewById(R.id.button).performClick();
        assertEquals("无法安装: APK is not a valid Android package", dialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void progressIsThrottledButTheLastUpdateAlwaysShows() throws Exception {
        launch("");
        nextInstall();
        final ActivityHolder holder = new ActivityHolder(activity);
        ApkDownloader.reportProgress(holder, 10, 100);
        // Sent right after the first report, this one is throttled away, so the bar keeps 1_000
        // from 10 of 100.
        ApkDownloader.reportProgress(holder, 20, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1_000, activity.progressBar.getProgress());
        // A report of the full size shows even within the throttle interval.
        ApkDownloader.reportProgress(holder, 100, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10_000, activity.progressBar.getProgress());
    }
}
