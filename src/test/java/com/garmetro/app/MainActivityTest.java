/*
 * Tests of MainActivity as a whole app, covering: the first load and WebView setup, orientation,
 * incoming links, the static URL and offline rules, the injected page script, the offline screen,
 * back handling, downloads, cookies and renderer crashes. Most tests launch the activity and then
 * drive it through the client callbacks, the main looper's clock and the connectivity shadow.
 * answerScript stands in for the page's reply to each script the activity evaluates. assertOffline
 * checks that the offline asset was loaded with OFFLINE_BASE and the expected retry URL.
 */
package com.garmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test
    public void startLoadsTheDashboardWithTheAppClients() throws Exception {
        launch(null);
        assertEquals(MainActivity.HOME_URL, web().getLastLoadedUrl());
        // The user agent ends with a fixed app marker followed by the gtp_ua_token string
        // resource.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(
            "GTPApp/2.0 gtpa/" + activity.getString(R.string.gtp_ua_token)));
        assertTrue(web().getWebViewClient() instanceof GtpWebViewClient);
        assertTrue(web().getWebChromeClient() instanceof GtpChromeClient);
        // The host's WebView paints and finishes the page: the app logs both times.
        client().onPageCommitVisible(webView, MainActivity.HOME_URL);
        client().onPageFinished(webView, MainActivity.HOME_URL);
    }

    @Test
    public void phonesArePortraitAndTabletsFree() throws Exception {
        launch(null);
        // A phone-sized configuration locks portrait. A smallest width of 600 dp lifts the lock on
        // the next configuration change.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        Configuration tablet = new Configuration(activity.getResources().getConfiguration());
        tablet.smallestScreenWidthDp = 600;
        controller.configurationChange(tablet);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void siteLinksOpenInTheAppAndOthersAreRefused() throws Exception {
        // The www prefix and the default :443 port are dropped while path and query are kept. The
        // looper is idled so that any posted load has run before it is checked.
        launch("https://www.garmetro.com:443/p/1?x=2");
        ShadowLooper.idleMainLooper();
        assertEquals("https://garmetro.com/p/1?x=2", web().getLastLoadedUrl());

        // A later link delivered to the running activity through newIntent loads in the same
        // WebView.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://garmetro.com/orders")));
        ShadowLooper.idleMainLooper();
        assertEquals("https://garmetro.com/orders", web().getLastLoadedUrl());

        // A plain http link, or a host that only begins with the site's name, falls back to
        // HOME_URL.
        launch("http://garmetro.com/p/1");
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.HOME_URL, web().getLastLoadedUrl());
        launch("https://garmetro.com.evil.example/p/1");
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.HOME_URL, web().getLastLoadedUrl());
    }

    @Test
    public void safeAppUrlRefusesAllButHttpsSiteLinks() {
        // safeAppUrl trims the input, drops a www prefix in any case and the :443 port, adds a
        // root path and keeps an encoded path, query and fragment. Each form in the loop gives
        // null: no input, http, a user part, another port, an m subdomain, a raw space and an
        // intent URI.
        assertEquals("https://garmetro.com/", MainActivity.safeAppUrl(" https://WWW.garmetro.com "));
        assertEquals("https://garmetro.com/a%20b?q=1#top", MainActivity.safeAppUrl("https://garmetro.com:443/a%20b?q=1#top"));
        for (String refused : new String[] { null, "http://garmetro.com/", "https://user@garmetro.com/",
                "https://garmetro.com:8443/", "https://m.garmetro.com/", "https://garmetro.com/a b",
                "intent://garmetro.com/#Intent;end" }) {
            assertNull(refused, MainActivity.safeAppUrl(refused));
        }
    }

    @Test
    public void rootScreensAndOfflineRules() {
        // Root screens are the dashboard, with or without a trailing slash, the login page and the
        // offline page, and only on the site; the bare site root is not one.
        assertTrue(MainActivity.isRootScreen("https://www.garmetro.com/user/dashboard/"));
        assertTrue(MainActivity.isRootScreen("https://garmetro.com/login"));
        assertTrue(MainActivity.isRootScreen(MainActivity.OFFLINE_BASE));
        assertFalse(MainActivity.isRootScreen("https://example.org/login"));
        assertFalse(MainActivity.isRootScreen("https://garmetro.com/"));
        // With an unvalidated network a load counts as stalled at 25 000 ms but not at 24 000,
        // while a working network at 60 000 does not count.
        assertFalse(MainActivity.stalledOffline(24_000, MainActivity.NET_UNVALIDATED));
        assertTrue(MainActivity.stalledOffline(25_000, MainActivity.NET_UNVALIDATED));
        assertFalse(MainActivity.stalledOffline(60_000, MainActivity.NET_OK));
        assertFalse(MainActivity.blankWhileOffline(-1, MainActivity.NET_NONE));
        assertFalse(MainActivity.blankWhileOffline(0, MainActivity.NET_UNVALIDATED));
    }

    @Test
    public void appScriptGoesIntoTheSitesPagesOnly() throws Exception {
        launch(null);
        // The expected script is the JS asset with __GTP_CSS__ replaced by the CSS asset as a JSON
        // string literal.
        String js = asset("gtp/gtp-app.js").replace("__GTP_CSS__", JSONObject.quote(asset("gtp/gtp-app.css")));
        assertTrue(js.contains("window.__gtpApp") && js.contains("-webkit-text-size-adjust"));
        // A page on another host finishes without that script, while a site page gets exactly that
        // script.
        client().onPageFinished(webView, "https://example.org/");
        assertNotEquals(js, web().getLastEvaluatedJavascript());
        client().onPageFinished(webView, "https://garmetro.com/user/orders");
        assertEquals(js, web().getLastEvaluatedJavascript());
    }

    @Test
    public void failedMainFrameLoadShowsTheOfflineScreen() throws Exception {
        launch(null);
        // A main-frame name resolution error shows the offline screen, with the failed URL as the
        // retry target.
        client().onReceivedError(webView, request("https://garmetro.com/orders", true, false, null),
            new WebResourceError() {
                @Override public int getErrorCode() { return -2; }
                @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
            });
        assertOffline("https://garmetro.com/orders");
    }

    @Test
    public void stalledLoadWithoutNetworkShowsTheOfflineScreen() throws Exception {
        launch(null);
        connectivity().setActiveNetworkInfo(null);
        // With no active network, 5 s of looper time after the main-frame request shows nothing
        // yet, and 7 s shows the offline screen.
        client().shouldInterceptRequest(webView, request("https://garmetro.com/orders", true, false, null));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(web().getLastLoadDataWithBaseURL());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertOffline("https://garmetro.com/orders");
    }

    @Test
    public void blankPageAfterNetworkLossShowsTheOfflineScreen() throws Exception {
        launch(null);
        // With the page finished, every registered network callback is told the network was lost.
        client().onPageFinished(webView, MainActivity.HOME_URL);
        connectivity().setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : connectivity().getNetworkCallbacks()) {
            callback.onLost(null);
        }
        // After 3 s the activity has evaluated a script; the answer 500 keeps the page, and 3 s
        // later the answer 12 brings up the offline screen for the current page.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        answerScript("500");
        assertNull(web().getLastLoadDataWithBaseURL());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        answerScript("12");
        assertOffline(MainActivity.HOME_URL);
    }

    @Test
    public void backGoesThroughPageHistoryDashboardThenExit() throws Exception {
        launch(null);
        // The host's clock starts near 0; a device has been up for longer than the 2 s window.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        webView.loadUrl("https://garmetro.com/orders");
        web().setCanGoBack(true);
        // Each back press first evaluates a script: the answer 1 leaves history untouched, and the
        // answer 0 lets goBack run.
        pressBack("1");
        assertEquals(0, web().getGoBackInvocations());
        pressBack("0");
        assertEquals(1, web().getGoBackInvocations());

        // On a page with no history, back loads HOME_URL.
        webView.loadUrl("https://garmetro.com/orders");
        web().setCanGoBack(false);
        pressBack("0");
        assertEquals(MainActivity.HOME_URL, web().getLastLoadedUrl());

        // On the dashboard the first back shows press_back_again, and a second press within the
        // window finishes the activity.
        pressBack("0");
        assertEquals(activity.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack("0");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadsGoToTheDownloadManager() throws Exception {
        launch(null);
        String url = "https://garmetro.com/files/report.pdf";
        // The cookie stored for the URL and the given user agent are copied onto the download
        // request, and the title comes from the Content-Disposition file name.
        CookieManager.getInstance().setCookie(url, "sid=42");
        DownloadListener listener = web().getDownloadListener();
        listener.onDownloadStart(url, "GTPApp/2.0", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "GTPApp/2.0")));
        assertEquals("report.pdf", request.getTitle().toString());
        assertEquals(activity.getString(R.string.downloading, "report.pdf"), ShadowToast.getTextOfLatestToast());

        // A data: URL is not queued: the request count stays at 1 and a download_not_supported
        // toast appears.
        listener.onDownloadStart("data:text/plain,hi", "GTPApp/2.0", null, "text/plain", 2);
        assertEquals(1, downloads.getRequestCount());
        assertEquals(activity.getString(R.string.download_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cookiesAreKept() throws Exception {
        launch(null);
        // Both first-party and third-party cookies are enabled for the app's WebView.
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(CookieManager.getInstance().acceptThirdPartyCookies(webView));
    }

    @Test
    public void unhandledRendererCrashRecreatesTheActivity() throws Exception {
        launch(null);
        // A crashed renderer is reported as handled, and after the looper runs the controller
        // holds a new activity instance.
        assertTrue(client().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        ShadowLooper.idleMainLooper();
        assertNotSame(activity, controller.get());
    }

    private void pressBack(String pageAnswer) {
        // Back goes through the dispatcher, then the given page reply is fed to the script the
        // activity evaluated.
        activity.getOnBackPressedDispatcher().onBackPressed();
        answerScript(pageAnswer);
    }

    private void assertOffline(String retryUrl) throws Exception {
        // The offline page is loaded as data with OFFLINE_BASE as its base URL, and its
        // __RETRY_URL__ placeholder holds the retry URL as a JSON string literal.
        assertEquals(MainActivity.OFFLINE_BASE, web().getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(asset("gtp/offline.html").replace("__RETRY_URL__", JSONObject.quote(retryUrl)),
            web().getLastLoadDataWithBaseURL().data);
    }

    private ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private String asset(String path) throws Exception {
        // Reads the asset whole as UTF-8; try-with-resources closes the stream.
        try (InputStream in = activity.getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
