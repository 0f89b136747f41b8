package com.lanrolio.action;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lanrolio.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Robolectric as the app's host: starts the launcher activity as a device would and lets time pass. */
public final class Host {

    public static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lanrolio");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The page's part: it calls injectedObject from the WebView's JavaBridge thread; then the main looper runs. */
    public static void fromPage(MainActivity activity, Consumer<MainActivity.JavascriptObject> call) throws Exception {
        MainActivity.JavascriptObject page = (MainActivity.JavascriptObject) shadowOf(webview(activity)).getJavascriptInterface("injectedObject");
        // The call runs on a thread named JavaBridge, as page calls do on a device, so hops to the
        // UI thread get exercised.
        FutureTask<Void> bridge = new FutureTask<>(() -> call.accept(page), null);
        new Thread(bridge, "JavaBridge").start();
        // get() rethrows the call's exception wrapped in ExecutionException, so a failing page
        // call fails the test.
        bridge.get();
        // Then runs whatever the call posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static WebView webview(MainActivity activity) {
        return (WebView) activity.findViewById(R.id.webview);
    }

    /** Lets the 2.5 s welcome timer pass. */
    public static void passWelcome() throws InterruptedException {
        // Real time, 100 ms past the 2.5 s timer; the idle then runs what it posted.
        Thread.sleep(2600);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds while the app's other threads work; fails after 10 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms. The 10 s limit counts sleeps only, so idle and condition time
        // lengthen the real wait.
        for (int waited = 0; ; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (waited > 10000) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
