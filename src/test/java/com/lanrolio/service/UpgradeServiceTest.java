/*
 * Tests the download-and-install service against an AppServer offering version 2.0 with the bytes
 * of target/resources.ap_. start sends the same archive-name and download-URL extras the activity
 * passes. The service downloads into lanrolio/download under external storage. The outcome is read
 * from the notification manager, the latest toast and the next started activity, and the install
 * follows only when the archive's signature matches the app's.
 */
package com.lanrolio.service;

import static com.lanrolio.action.Host.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import com.lanrolio.stubs.AppServer;
import com.lanrolio.util.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class UpgradeServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private byte[] archive;
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's part
        archive = Files.readAllBytes(Paths.get("target/resources.ap_"));
        server = new AppServer("2.0", "lanrolio.apk", archive, "新版本");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Target path the service is expected to write, under the external storage root.
     */
    private static File dest(String appName) {
        return new File(Environment.getExternalStorageDirectory(), "lanrolio/download/" + appName);
    }

    private static void start(String appName) {
        Intent intent = new Intent().putExtra("appName", appName).putExtra("updateUrl", Constant.BASE_PATH + "/download/" + appName);
        // create then startCommand runs onStartCommand with flags 0 and start id 1; the download
        // itself is awaited with until.
        Robolectric.buildService(UpgradeService.class, intent).create().startCommand(0, 1);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(Constant.notificationId);
    }

    private void assertInstalls(File apk) throws InterruptedException {
        // peek leaves the intent queued, so the following get returns the same one.
        until(() -> shadowOf(application).peekNextStartedActivity() != null);
        Intent install = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void downloadsButInstallsNoArchiveThatFailsTheSignatureCheck() throws Exception {
        start("lanrolio.apk");
        until(() -> "下载失败啦~~(>_<)~~".equals(ShadowToast.getTextOfLatestToast()));
        // A null notification means the service cancelled its progress notification after the
        // failure.
        assertNull(notification());
        // The file holds every served byte, so the download completed and only the signature check
        // stopped the install; no archive info is registered for this path.
        assertArrayEquals(archive, Files.readAllBytes(dest("lanrolio.apk").toPath()));
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void installsAnArchiveSignedLikeTheAppAfterDownloadAndWhenAlreadyThere() throws Exception {
        Signature signature = new Signature("0a0b0c");
        // The app and the archive at the target path are given the same signature, which lets the
        // install go ahead.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo("com.lanrolio").signatures = new Signature[] {signature};
        PackageInfo signed = new PackageInfo();
        signed.packageName = "com.lanrolio";
        signed.signatures = new Signature[] {signature};
        shadowOf(application.getPackageManager()).setPackageArchiveInfo(dest("lanrolio.apk").getPath(), signed);

        start("lanrolio.apk");
        assertInstalls(dest("lanrolio.apk"));
        assertEquals("下载完成", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("100%", notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        // With the archive already at the target path, a second start still ends in the install
        // intent.
        start("lanrolio.apk");
        assertInstalls(dest("lanrolio.apk"));
    }

    @Test
    public void failedDownloadOrNoStorageSaysSoAndCancelsTheNotification() throws Exception {
        // missing.apk is not the name the server offers, and this failure shows the same toast.
        start("missing.apk");
        until(() -> "下载失败啦~~(>_<)~~".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(notification());

        // Resetting clears the earlier failure toast, so the next wait sees only the toast from
        // the unmounted-storage run.
        ShadowToast.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        start("lanrolio.apk");
        until(() -> "下载失败啦~~(>_<)~~".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(notification());
    }

    @Test
    public void restartedWithoutIntentStopsItself() {
        UpgradeService service = Robolectric.buildService(UpgradeService.class).create().get();
        // A null intent, as on a restart by the system, makes the service stop itself and ask not
        // to be restarted.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
