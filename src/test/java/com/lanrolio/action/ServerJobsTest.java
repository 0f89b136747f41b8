/*
 * Tests the activity's work against an AppServer: the upgrade offer after the welcome, the page's
 * version check, and advice submission. Each test starts a server through serve or directly, and
 * the @After method stops it. until polls the main looper while the app's network threads run, so
 * results are awaited rather than assumed. A server offering 1.0 counts as the latest version.
 */
package com.lanrolio.action;

import static com.lanrolio.action.Host.launch;
import static com.lanrolio.action.Host.fromPage;
import static com.lanrolio.action.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrolio.R;
import com.lanrolio.service.UpgradeService;
import com.lanrolio.stubs.AppServer;
import com.lanrolio.util.Constant;
import com.lanrolio.util.CustomDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The jobs that talk to the back end: upgrade check, the page's version check and advice. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private AppServer server;

    private void serve(String version) throws Exception {
        // The archive name carries the version: serve("2.0") offers lanrolio-2.0.apk with the
        // message 新版本2.0：修复了一些问题.
        server = new AppServer(version, "lanrolio-" + version + ".apk", new byte[] {1, 2, 3}, "新版本" + version + "：修复了一些问题");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private static Dialog awaitUpgradeDialog() throws InterruptedException {
        // Matching on CustomDialog picks out the upgrade offer rather than any other dialog.
        until(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void awaitToast(String text) throws InterruptedException {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anotherVersionAfterTheWelcomeOffersTheUpgrade() throws Exception {
        serve("2.0");
        MainActivity activity = launch();
        Host.passWelcome();
        Dialog dialog = awaitUpgradeDialog();
        assertEquals("新版本2.0：修复了一些问题", ((TextView) dialog.findViewById(R.id.message)).getText().toString());

        // Accepting closes the dialog and shows the background toast. It also starts
        // UpgradeService with the archive name and a download URL built on Constant.BASE_PATH.
        dialog.findViewById(R.id.positiveButton).performClick();
        assertFalse(dialog.isShowing());
        awaitToast("将在后台为您处理...");
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(UpgradeService.class.getName(), service.getComponent().getClassName());
        assertEquals("lanrolio-2.0.apk", service.getStringExtra("appName"));
        assertEquals(Constant.BASE_PATH + "/download/lanrolio-2.0.apk", service.getStringExtra("updateUrl"));
    }

    @Test
    public void pageVersionCheckOffersANewerVersionAndCancelCloses() throws Exception {
        serve("2.0");
        MainActivity activity = launch();
        fromPage(activity, page -> page.checkAppVersion());
        Dialog dialog = awaitUpgradeDialog();
        dialog.findViewById(R.id.negativeButton).performClick();
        assertFalse(dialog.isShowing());
        awaitToast("您取消升级了~");
        // Declining starts no UpgradeService.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void releaseWithoutDescriptionStillOffersTheUpgrade() throws Exception {
        server = new AppServer("2.0", "lanrolio-2.0.apk", new byte[] {1}, ""); // replies "2.0&lanrolio-2.0.apk&<url>&"
        fromPage(launch(), page -> page.checkAppVersion());
        // An empty description gives an empty message; the offer is still made.
        assertEquals("", ((TextView) awaitUpgradeDialog().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void pageVersionCheckOfTheSameVersionSaysLatestAndOpensNothing() throws Exception {
        serve("1.0");
        MainActivity activity = launch();
        fromPage(activity, page -> page.checkAppVersion());
        awaitToast("您的版本是最新的啦~");
        // A same-version reply opens no dialog at all, only the toast.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static void submitAdvice(MainActivity activity, String advice) throws Exception {
        fromPage(activity, page -> page.getUserAdvice());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.advice_cont)).setText(advice);
        dialog.findViewById(R.id.advice_sure).performClick();
    }

    @Test
    public void adviceReachesTheServer() throws Exception {
        serve("1.0");
        MainActivity activity = launch();
        // Advice of two spaces is rejected with a toast, and the dialog stays open. The second
        // submitAdvice opens a fresh dialog through getUserAdvice.
        submitAdvice(activity, "  ");
        assertEquals("请您填写意见！", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        submitAdvice(activity, "希望多一些坚果 & 果干=好吃");
        awaitToast("您的意见已提交，感谢您！");
        // The text containing & and = arrives as one value, so the form encoding stops those
        // characters from splitting the field.
        assertEquals(Collections.singletonList("希望多一些坚果 & 果干=好吃"), server.advices);
    }

    @Test
    public void adviceThatFailsToPostSaysSo() throws Exception {
        serve("1.0");
        // Stopping the server first makes the post fail; the @After stop then runs on the already
        // stopped server.
        server.stop();
        submitAdvice(launch(), "希望多一些坚果");
        awaitToast("意见提交失败了~~~~(>_<)~~~~");
    }
}
