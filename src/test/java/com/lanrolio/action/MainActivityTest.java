/*
 * Robolectric tests of the main activity without a back end. They cover the welcome and loading
 * sequence, the back key, the dialogs and actions the page triggers through the injected
 * JavaScript object, the client's URL routing, font interception and the offline page. Page calls
 * go through Host.fromPage so they run off the main thread, as they do from a WebView. WebView
 * effects are read from its shadow, such as the last loaded URL or data.
 */
package com.lanrolio.action;

import static com.lanrolio.action.Host.launch;
import static com.lanrolio.action.Host.fromPage;
import static com.lanrolio.action.Host.webview;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanrolio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Start page the activity loads on launch, also passed as the URL to the client callbacks.
     */
    private static final String INDEX = "https://www.shopfront.example/app/index";

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The client the activity installed on its WebView, called directly because the shadow WebView
     * never loads pages itself.
     */
    private static WebViewClient client(MainActivity activity) {
        return shadowOf(webview(activity)).getWebViewClient();
    }

    @Test
    public void launchShowsWelcomeInTheFontThenTheLoadingPage() throws Exception {
        MainActivity activity = launch();
        TextView tips = (TextView) activity.findViewById(R.id.welcome_tips_txt);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome).getVisibility());
        // The welcome tip uses the typeface built from the fzlt.ttf asset, read back through the
        // shadow's font description.
        assertEquals("fzlt.ttf", shadowOf(tips.getTypeface()).getFontDescription().getFamilyName());
        assertEquals(INDEX, shadowOf(webview(activity)).getLastLoadedUrl());

        // The 2.5 s welcome timer swaps the welcome for the loading page, with the spin animation
        // running on loadicon.
        Host.passWelcome();
        assertEquals(View.GONE, activity.findViewById(R.id.welcome).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadpage).getVisibility());
        assertNotNull(activity.findViewById(R.id.loadicon).getAnimation());
    }

    @Test
    public void pageFinishedShowsTheMainPageAfterTwoSecondsAndInjectsTheFont() {
        MainActivity activity = launch();
        client(activity).onPageFinished(webview(activity), INDEX);
        // 1900 ms after the finish the main page is still hidden, and at 2000 ms it shows, which
        // pins the delay at two seconds. The last loaded URL is then the font-face script naming
        // the **fontInjection** path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.GONE, activity.findViewById(R.id.mainpage).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainpage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadpage).getVisibility());
        assertTrue(shadowOf(webview(activity)).getLastLoadedUrl().contains("@font-face{font-family:myFont;src:url('**fontInjection**/fzlt.ttf');}"));
    }

    @Test
    public void backGoesBackInTheWebViewElseAsksOnceThenFinishes() {
        MainActivity activity = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history, the key goes back in the WebView and is consumed. Without history, the
        // first press only shows the exit toast and the second ends the app.
        shadowOf(webview(activity)).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webview(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webview(activity)).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(activity.getText(R.string.exit).toString(), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The second press ends the process through System.exit, so checkExit turns the exit into
        // a SecurityException the test catches. checkPermission allows everything else, including
        // removing the manager in finally.
        System.setSecurityManager(new SecurityManager() { // the second press ends the process: not the test's
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        } catch (SecurityException exited) {
            assertTrue(activity.isFinishing());
            return;
        } finally {
            System.setSecurityManager(null);
        }
        // Reached only if the second press returned without exiting.
        throw new AssertionError("the second press did not exit");
    }

    @Test
    public void aboutAndContactDialogsShowTheirTexts() throws Exception {
        MainActivity activity = launch();
        // fromPage calls from a JavaBridge thread and then idles the main looper, so a dialog the
        // activity posts to the UI thread is already showing here.
        fromPage(activity, page -> page.aboutDialog());
        Dialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals("关于我们", text(about.getWindow().getDecorView(), R.id.about_title));
        assertEquals(activity.getString(R.string.aboutus_content), text(about.getWindow().getDecorView(), R.id.about_cont));

        fromPage(activity, page -> page.contactDialog());
        View contact = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("联系我们", text(contact, R.id.contact_text));
        assertEquals("QQ", text(contact, R.id.contact_qq));
        assertEquals("微信", text(contact, R.id.contact_weixin));
    }

    @Test
    public void shoppingClientOpensTheGoodsWhenInstalled() throws Exception {
        PackageInfo taobao = new PackageInfo();
        taobao.packageName = "com.taobao.taobao";
        // Registering a package under the client's name is enough for the activity to treat the
        // client as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(taobao);
        MainActivity activity = launch();
        fromPage(activity, page -> page.toTabaoClient("taobao://item.example/?id=1"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // its spinning icon moves the looper's clock on
        // The detail activity starts after a delay that fits within 600 ms of looper time. Its
        // intent targets the client's detail activity class, with the item URL as data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("taobao://item.example/?id=1", intent.getDataString());
        assertEquals("com.taobao.tao.detail.activity.DetailActivity", intent.getComponent().getClassName());
    }

    @Test
    public void shoppingClientMissingShowsTips() throws Exception {
        MainActivity activity = launch();
        fromPage(activity, page -> page.toTabaoClient("taobao://item.example/?id=1"));
        assertEquals("亲，检测到您未安装淘宝客户端！",
                text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.tips));
        // When the client is missing, a tips dialog appears instead and no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareAndToastFromThePage() throws Exception {
        MainActivity activity = launch();
        fromPage(activity, page -> page.shareToFriend());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享给好友", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the plain-text send intent as its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("给你分享一个专门做零食特卖的应用"));

        fromPage(activity, page -> page.showToast("已加入购物车"));
        assertEquals("已加入购物车", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearCacheClearsAndLoadsTheBlankPage() throws Exception {
        MainActivity activity = launch();
        fromPage(activity, page -> page.clearAppMemory());
        assertEquals("将在后台为您清除缓存...", ShadowToast.getTextOfLatestToast());
        // Clearing the cache also loads empty data with a base URL, which blanks the page.
        assertTrue(shadowOf(webview(activity)).wasClearCacheCalled());
        assertEquals("", shadowOf(webview(activity)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void goodsLeftLayerAndPullToRefreshCallThePage() throws Exception {
        MainActivity activity = launch();
        client(activity).onPageFinished(webview(activity), INDEX); // shows the main page, where the pull is
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fromPage(activity, page -> page.getGoods());
        // getGoods makes the activity call the page's ajaxGetGoods through a javascript: URL, the
        // same channel the logo tap and the pull use below.
        assertEquals("javascript:ajaxGetGoods()", shadowOf(webview(activity)).getLastLoadedUrl());

        activity.findViewById(R.id.head_logo_icon).performClick();
        assertEquals("javascript:showOrHideLeftLayer()", shadowOf(webview(activity)).getLastLoadedUrl());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_layout);
        long now = SystemClock.uptimeMillis();
        // A drag from y 10 to y 2000 goes well past the pull distance that triggers a refresh, so
        // the refresh fires during the move. The page's refresh function is called, and the
        // spinner is switched off at once.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        assertEquals("javascript:downToRefreshPage()", shadowOf(webview(activity)).getLastLoadedUrl());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void linksOfTheShopStayInTheWebViewOthersGoOut() {
        MainActivity activity = launch();
        WebView webview = webview(activity);
        // Secure links on the shop's hosts load in the WebView and are consumed, so no other
        // activity starts.
        assertTrue(client(activity).shouldOverrideUrlLoading(webview, "https://m.shopfront.example/goods/1"));
        assertEquals("https://m.shopfront.example/goods/1", shadowOf(webview).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other host, and plain HTTP even on the shop's host, goes out as a VIEW intent for
        // another app, and the method still returns true.
        assertTrue(client(activity).shouldOverrideUrlLoading(webview, "http://notshopfront.example/"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("http://notshopfront.example/", out.getDataString());
        assertTrue(client(activity).shouldOverrideUrlLoading(webview, "http://m.shopfront.example/goods/1")); // plain HTTP: not in the app
        assertEquals("http://m.shopfront.example/goods/1", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, Robolectric throws for an intent that no activity resolves.
        // The override still returns true and records no start, so an unknown scheme is swallowed.
        assertTrue(client(activity).shouldOverrideUrlLoading(webview, "weird://nothing"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fontRequestsOfTheShopAreAnsweredFromAssets() throws Exception {
        MainActivity activity = launch();
        // Font requests on the shop's host with the **fontInjection** path are answered from the
        // asset with the TrueType MIME type. The same path on another host returns null, leaving
        // the load to the WebView.
        WebResourceResponse font = client(activity).shouldInterceptRequest(webview(activity),
                "https://www.shopfront.example/app/**fontInjection**/fzlt.ttf");
        assertEquals("application/x-font-ttf", font.getMimeType());
        try (InputStream in = font.getData()) {
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/fzlt.ttf")), in.readAllBytes());
        }
        assertNull(client(activity).shouldInterceptRequest(webview(activity), "http://cdn.other.example/**fontInjection**/fzlt.ttf"));
    }

    @Test
    public void loadErrorShowsTheOfflinePage() {
        MainActivity activity = launch();
        // A host lookup error replaces the page with offline HTML whose retry script points back
        // at the failing URL.
        client(activity).onReceivedError(webview(activity), WebViewClient.ERROR_HOST_LOOKUP, "offline", INDEX);
        String html = shadowOf(webview(activity)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("当前网络不可用"));
        assertTrue(html.contains("window.location.href=\"" + INDEX + "\""));
    }
}
