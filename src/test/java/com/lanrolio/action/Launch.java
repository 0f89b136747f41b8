/*
 * Prints a walk-through of app start under Robolectric against an AppServer offering version 1.1.
 * It shows the launch URL, the visible pages after the welcome delay, the upgrade dialog's texts
 * and the toast after declining, then the pages once loading finishes. show and texts reduce the
 * visible views to one line of text each.
 */
package com.lanrolio.action;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrolio.R;
import com.lanrolio.stubs.AppServer;
import com.lanrolio.util.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start: Robolectric hosts the app, the stand-in back end publishes version 1.1, and this prints what the
 * screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    private static void show(MainActivity activity, String step) {
        System.out.println("== " + step);
        // Only the visible pages among these three are printed, so each step shows what a user
        // would see.
        for (int id : new int[] {R.id.welcome, R.id.loadpage, R.id.mainpage}) {
            View page = activity.findViewById(id);
            if (page.getVisibility() == View.VISIBLE) {
                System.out.println(activity.getResources().getResourceEntryName(id) + " shows: " + texts(page).trim());
            }
        }
    }

    /**
     * Walks the view tree depth first. A TextView yields a space and its text; an ImageView yields
     * its resource entry name, marked spinning when an animation is attached; a group yields its
     * children joined together.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return " " + ((TextView) view).getText();
        }
        if (view instanceof ImageView) {
            return " [" + view.getResources().getResourceEntryName(view.getId()) + (view.getAnimation() != null ? ", spinning]" : "]");
        }
        String all = "";
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all += texts(group.getChildAt(i));
            }
        }
        return all;
    }

    @Test
    public void start() throws Exception {
        // The served archive is the bytes of target/resources.ap_, so a build must produce that
        // file before the test runs.
        AppServer server = new AppServer("1.1", "lanrolio.apk", Files.readAllBytes(Paths.get("target/resources.ap_")),
                "发现新版本1.1：商品页打开更快");
        try {
            MainActivity activity = Host.launch();
            show(activity, "started, the WebView loads " + shadowOf(Host.webview(activity)).getLastLoadedUrl());
            Host.passWelcome();
            show(activity, "after the welcome, checking for an upgrade");
            Host.until(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("upgrade dialog:" + texts(dialog.getWindow().getDecorView()));
            dialog.findViewById(R.id.negativeButton).performClick();
            System.out.println("取消 tapped, toast: " + ShadowToast.getTextOfLatestToast());
            // The shadow WebView fetches nothing, so the finish callback is called by hand. Two
            // seconds of looper time then let the delayed switch to the main page run.
            shadowOf(Host.webview(activity)).getWebViewClient().onPageFinished(Host.webview(activity), "https://www.shopfront.example/app/index");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            show(activity, "the page has loaded");
        } finally {
            server.stop();
        }
    }
}
