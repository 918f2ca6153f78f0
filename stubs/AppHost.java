/*
 * Stand-in for an Android device: starts UpdateServer on this machine, points the app's update
 * address at it and launches MainActivity under Robolectric, running the main looper until an
 * install is started or a dialog shows, and printing the screen as it changes.
 *
 * mvn -q test -Dtest=AppHost [-Dapk=FILE] [-Dversion=V] [-Dranges=false] [-Dserver=stopped]
 */
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.ys.downloader.MainActivity;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        final HttpServer server = UpdateServer.start(Path.of(System.getProperty("apk", "target/resources.ap_")), 0,
                System.getProperty("version", "1.0"), !"false".equals(System.getProperty("ranges")));
        System.setProperty("update.url", "http://localhost:" + server.getAddress().getPort() + "/update.json");
        if ("stopped".equals(System.getProperty("server"))) {
            server.stop(0);
        }
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent install = null;
        AlertDialog dialog = null;
        String screen = "";
        for (long deadline = System.currentTimeMillis() + 120_000L; System.currentTimeMillis() < deadline; Thread.sleep(20L)) {
            shadowOf(Looper.getMainLooper()).idle();
            final String now = activity.statusView.getText() + " | " + activity.detailView.getText() + " | progress " + activity.progressBar.getProgress();
            if (!now.equals(screen)) {
                System.out.println(screen = now);
            }
            install = shadowOf(activity).getNextStartedActivity();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (install != null || dialog != null) {
                break;
            }
        }
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        if (install != null) {
            System.out.println("install: " + install.getAction() + " " + install.getType() + " " + install.getData()
                    + " (" + new java.io.File(install.getData().getPath()).length() + " bytes)");
        }
        server.stop(0);
    }
}
