/*
 * Hosts the web dashboard inside a Capacitor bridge WebView. It keeps the splash up until a first
 * page paints or loads, and it adds an injected script and stylesheet, cookie persistence, system
 * downloads, link checks and staged back navigation. onCreate first builds a config that appends a
 * token to the user agent, then installs the view clients, which are given this activity; the
 * package-private hooks below are the calls open to them. Two watchdogs on the main looper share
 * pendingUrl/pendingSince and blankCheckUntil: one times a pending main-frame load, the other
 * polls for a blank page after the default network is lost. Either watchdog swaps in the offline
 * screen, which is loaded under OFFLINE_BASE.
 */
package com.garmetro.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * Used for both android.util.Log and the Capacitor Logger.
     */
    static final String TAG = "GTPApp";
    /**
     * Loaded on a normal launch, used as the retry fallback on the offline screen, and used as the
     * back target off root screens.
     */
    static final String HOME_URL = "https://garmetro.com/user/dashboard";
    // Base URL the offline screen is loaded under via loadDataWithBaseURL.
    static final String OFFLINE_BASE = "https://garmetro.com/__gtp_app_offline";

    /**
     * Volatile because the splash keep-condition reads it on each frame. It is set by
     * onPageVisible, onFirstPageReady and showOffline and is never reset to false.
     */
    private volatile boolean firstPageReady = false;
    /**
     * Together with firstPageLogged, makes each timing line appear at most once; the load time is
     * logged only after a paint time has been logged.
     */
    private boolean firstPaintLogged = false;
    private boolean firstPageLogged = false;
    private long startedAt;
    /**
     * Uptime of the last back press on a root screen. Starting at 0 means the first press shows
     * the toast instead of exiting.
     */
    private long lastBackAt = 0;
    /**
     * Both stay empty if onCreate returns early or an asset cannot be read, because readAsset
     * returns "" on failure.
     */
    private String appJs = "";
    private String offlineHtml = "";

    // Stall watchdog: a main-frame load that does not finish while the device
    // has no (validated) internet is replaced by the offline screen.
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A non-null pendingUrl means a main-frame load is being timed from pendingSince.
     * mainLoadEnded, showOffline and watchStall clear it.
     */
    private volatile long pendingSince = 0;
    private volatile String pendingUrl = null;
    /**
     * Kept as a single instance so that removeCallbacks can cancel an earlier post; a fresh method
     * reference would not match it.
     */
    private final Runnable stallCheck = this::watchStall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, as the splash library requires.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // Uptime baseline for the 6 s splash cap and the timing logs; uptime does not jump when
        // the wall clock changes.
        startedAt = SystemClock.uptimeMillis();
        // Keep the splash on screen only until the first page is ready,
        // but never longer than 6 seconds.
        splashScreen.setKeepOnScreenCondition(
            () -> !firstPageReady && (SystemClock.uptimeMillis() - startedAt) < 6000
        );

        // Applied before super.onCreate so that the first layout already uses the chosen
        // orientation.
        lockPhonesToPortrait(getResources().getConfiguration());
        // Assigned before super.onCreate, the call that creates bridge below. appConfig yields
        // null on any failure.
        config = appConfig();
        super.onCreate(savedInstanceState);
        // Without a bridge or WebView, none of the script, clients, watchdogs or back handler is
        // set up.
        if (bridge == null || bridge.getWebView() == null) return;

        WebView webView = bridge.getWebView();
        appJs = buildAppJs();
        // Read once here; showOffline only substitutes the retry placeholder on each use.
        offlineHtml = readAsset("gtp/offline.html");

        // Keep session cookies, including third-party ones.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so this call needs the view instance.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Inject the app script at document start on GTP pages.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Origin rules: only https pages on the bare and www hosts get the script at document
            // start. Other origins, and plain http, do not.
            Set<String> rules = new HashSet<>();
            rules.add("https://garmetro.com");
            rules.add("https://www.garmetro.com");
            try {
                WebViewCompat.addDocumentStartJavaScript(webView, appJs, rules);
            } catch (Exception e) {
                // Failure is only logged; pages still load, just without the early script.
                Logger.warn(TAG, "document start script not added: " + e.getMessage());
            }
        }

        bridge.setWebViewClient(new GtpWebViewClient(bridge, this));
        webView.setWebChromeClient(new GtpChromeClient(bridge, this));

        // Downloads are handed to the system DownloadManager.
        webView.setDownloadListener(this::onDownload);

        // Holds a normalised link from a launch intent, or null.
        String openUrl = linkFromIntent(getIntent());
        if (openUrl != null) {
            // Open a tapped GTP link directly.
            webView.loadUrl(openUrl);
        } else if (!HOME_URL.equals(bridge.getAppUrl())) {
            // Normal launch: land on the dashboard.
            webView.loadUrl(HOME_URL);
        }

        // The stall watchdog is armed even when no loadUrl was issued above, because the bridge is
        // then loading HOME_URL itself.
        mainLoadStarted(openUrl != null ? openUrl : HOME_URL);
        watchNetwork();

        // Always enabled, so every system back press goes to onAppBack.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onAppBack();
            }
        });
    }

    // Phones stay portrait; a device with a smallest width of at least 600 dp
    // gets an unspecified orientation and may rotate.
    private void lockPhonesToPortrait(Configuration configuration) {
        // A null configuration counts as a phone. Example: a 411 dp phone gets portrait; an 800 dp
        // tablet gets unspecified.
        int orientation = (configuration != null
                && configuration.smallestScreenWidthDp >= 600)
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // Skipped when the orientation is already set, since onConfigurationChanged calls this
        // again on each change.
        if (getRequestedOrientation() != orientation) {
            setRequestedOrientation(orientation);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        lockPhonesToPortrait(newConfig);
    }

    private CapConfig appConfig() {
        try {
            // An empty token returns null before any file is written.
            String token = getString(R.string.gtp_ua_token).trim();
            if (token.isEmpty()) return null;
            JSONObject json = new JSONObject(readAsset("capacitor.config.json"));
            // Example: a missing key gives "GTPApp/2.0 gtpa/" followed by the token.
            String userAgent = json.optString("appendUserAgent", "GTPApp/2.0").trim();
            json.put("appendUserAgent", userAgent + " gtpa/" + token);
            // The config carrying the token is written to no-backup storage and
            // loaded from there; any failure falls back to the default config.
            File dir = new File(getNoBackupFilesDir(), "capconfig");
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            File configFile = new File(dir, "capacitor.config.json");
            // The file is overwritten on every launch, so a changed token takes effect at the next
            // start.
            try (FileOutputStream out = new FileOutputStream(configFile)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            CapConfig loaded = CapConfig.loadFromFile(this, dir.getAbsolutePath());
            // The loaded config is accepted only if its server URL equals server.url in the JSON.
            // A JSON without a server object throws, which is caught and returns null.
            return loaded.getServerUrl() != null
                && loaded.getServerUrl().equals(json.getJSONObject("server").optString("url"))
                ? loaded : null;
        } catch (Exception e) {
            // Only the exception class is logged, which keeps file contents out of the log.
            Log.w(TAG, "app user-agent token not applied: " + e.getClass().getSimpleName());
            return null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // New links are checked with the same rules as the launch intent.
        final String target = linkFromIntent(intent);
        if (target != null && bridge != null && bridge.getWebView() != null) {
            WebView webView = bridge.getWebView();
            webView.post(() -> webView.loadUrl(target));
        }
    }

    // A tapped link, validated strictly: only https GTP pages open in the
    // WebView (see safeAppUrl).
    private static String linkFromIntent(Intent intent) {
        // Only ACTION_VIEW intents that carry data are considered.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || intent.getData() == null) return null;
        String target = safeAppUrl(intent.getDataString());
        if (target == null) {
            Uri data = intent.getData();
            // Only the scheme and host are logged, never the full link.
            Log.w(TAG, "link refused (not a garmetro.com https page): "
                + data.getScheme() + "://" + data.getHost());
            return null;
        }
        Log.i(TAG, "link opened in app: " + Uri.parse(target).getPath());
        return target;
    }

    /**
     * Checks and rebuilds a link. It trims the input and rejects non-https schemes, user info,
     * ports other than 443, malformed URIs and hosts other than the two site hosts. It then
     * rebuilds the link on the bare host, dropping www and any explicit :443, and keeps the raw,
     * still-encoded path, query and fragment. Example: an https link to the www host on port 443
     * with path /p/1?x=2 comes back on the bare host as /p/1?x=2. An empty path becomes "/".
     */
    static String safeAppUrl(String raw) {
        if (raw == null) return null;
        try {
            URI uri = new URI(raw.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme())) return null;
            if (uri.getRawUserInfo() != null) return null;
            if (uri.getPort() != -1 && uri.getPort() != 443) return null;
            // Locale.ROOT keeps lowercasing independent of the device language.
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            if (!host.equals("garmetro.com") && !host.equals("www.garmetro.com")) return null;
            String path = (uri.getRawPath() != null && !uri.getRawPath().isEmpty()) ? uri.getRawPath() : "/";
            if (!path.startsWith("/")) return null;
            return "https://garmetro.com" + path
                + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "")
                + (uri.getRawFragment() != null ? "#" + uri.getRawFragment() : "");
        } catch (Exception e) {
            return null;
        }
    }

    String getAppJs() {
        return appJs;
    }

    /**
     * Always lifts the splash. The load time is logged only once, and only if a first paint was
     * logged before it.
     */
    void onFirstPageReady() {
        if (!firstPageLogged && firstPaintLogged) {
            firstPageLogged = true;
            Log.i(TAG, "first page loaded in " + (SystemClock.uptimeMillis() - startedAt) + " ms");
        }
        firstPageReady = true;
    }

    // First visible paint: lifts the splash and logs the time once.
    void onPageVisible(String url) {
        // Only the first call acts; later paints are ignored.
        if (firstPaintLogged) return;
        firstPaintLogged = true;
        firstPageReady = true; // lift the splash without waiting for the load event
        String path = url == null ? "" : Uri.parse(url).getPath();
        Log.i(TAG, "first paint in " + (SystemClock.uptimeMillis() - startedAt) + " ms (" + path + ")");
    }

    // Persist cookies when the app leaves the foreground so the next launch
    // keeps the session.
    @Override
    public void onPause() {
        super.onPause();
        // flush writes the cookie store to disk; it runs on both pause and stop.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onStop() {
        super.onStop();
        CookieManager.getInstance().flush();
    }

    // --- Offline detection ------------------------------------------------
    // The offline screen replaces the page in two cases:
    //   1) a main-frame load stalls while there is no (validated) internet;
    //   2) after the network is lost, the page is blank with no internet.

    // No active network or no internet capability counts as "no internet";
    // an unknown state is treated as online.
    static final int NET_NONE = 0;
    static final int NET_UNVALIDATED = 1;
    static final int NET_OK = 2;

    /**
     * Reads the active network. It returns NET_NONE for no network or no internet capability, and
     * NET_UNVALIDATED for internet that is not validated, such as Wi-Fi behind a sign-in page. A
     * missing service or an exception returns NET_OK, so neither watchdog fires.
     */
    private int networkState() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return NET_OK;
            Network net = cm.getActiveNetwork();
            if (net == null) return NET_NONE;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) return NET_NONE;
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return NET_NONE;
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return NET_UNVALIDATED;
            return NET_OK;
        } catch (Exception e) {
            return NET_OK;
        }
    }

    // Stall timeouts: 6 s with no internet, 25 s on an unvalidated network;
    // a validated network never counts as stalled.
    static final long STALL_NO_NETWORK_MS = 6000;
    static final long STALL_UNVALIDATED_MS = 25000;

    /**
     * Negative elapsed time never counts as stalled. Example: 7000 ms with NET_NONE is stalled;
     * 7000 ms with NET_UNVALIDATED is not stalled until 25000 ms.
     */
    static boolean stalledOffline(long elapsedMs, int netState) {
        if (elapsedMs < 0) return false;
        if (netState == NET_NONE) return elapsedMs >= STALL_NO_NETWORK_MS;
        if (netState == NET_UNVALIDATED) return elapsedMs >= STALL_UNVALIDATED_MS;
        return false;
    }

    // Pages with fewer visible non-whitespace characters count as blank.
    static final int BLANK_TEXT_CHARS = 40;
    /**
     * -1, meaning the script failed, never counts as blank. Example: 12 characters with NET_NONE
     * is blank; any count on an unvalidated network is not.
     */
    static boolean blankWhileOffline(int visibleChars, int netState) {
        return netState == NET_NONE && visibleChars >= 0 && visibleChars < BLANK_TEXT_CHARS;
    }

    /**
     * Uptime at which the blank-page window closes; 0 means no window has been armed.
     */
    private long blankCheckUntil = 0;
    private final Runnable blankCheck = this::checkBlankPage;
    private ConnectivityManager.NetworkCallback netCallback;

    // A lost network arms a 30 s window in which a blank page is replaced
    // by the offline screen.
    private void watchNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return;
            // Only loss of the default network is observed. The callback is not delivered on the
            // main thread here, so its work is posted to main.
            netCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onLost(Network network) {
                    main.post(() -> {
                        // Each loss restarts the 30 s window and replaces any queued check, so
                        // only one polling chain runs; the first check comes 3 s after the loss.
                        blankCheckUntil = SystemClock.uptimeMillis() + 30_000;
                        main.removeCallbacks(blankCheck);
                        main.postDelayed(blankCheck, 3_000);
                    });
                }
            };
            cm.registerDefaultNetworkCallback(netCallback);
        } catch (Exception e) {
            Log.w(TAG, "network watch not started: " + e.getClass().getSimpleName());
        }
    }

    private void checkBlankPage() {
        if (isFinishing() || bridge == null || bridge.getWebView() == null) return;
        // Once the window has passed, the chain ends without reposting.
        if (SystemClock.uptimeMillis() > blankCheckUntil) return;
        // Any network, even an unvalidated one, also ends the chain.
        if (networkState() != NET_NONE) return;
        WebView webView = bridge.getWebView();
        String url = webView.getUrl();
        if (url != null && url.startsWith(OFFLINE_BASE)) return;
        // The script returns the count of non-whitespace characters in the body text, or -1 if
        // reading it throws.
        webView.evaluateJavascript(
            "(function(){try{return (document.body&&document.body.innerText||'').replace(/\\s+/g,'').length}catch(e){return -1}})()",
            raw -> {
                int chars;
                try {
                    // The result arrives as JSON text. A number parses, while "null" or anything
                    // else falls to -1.
                    chars = Integer.parseInt(raw == null ? "-1" : raw.trim());
                } catch (Exception e) {
                    chars = -1;
                }
                // The URL and network are read again because the page or connection may have
                // changed while the script ran.
                String current = webView.getUrl();
                if (current != null && current.startsWith(OFFLINE_BASE)) return;
                if (blankWhileOffline(chars, networkState())) {
                    Log.w(TAG, "blank page without internet: offline screen");
                    showOffline(webView, current);
                } else {
                    // Re-check while the window is open.
                    main.postDelayed(blankCheck, 3_000);
                }
            });
    }

    @Override
    public void onDestroy() {
        // Drops both watchdog chains and any queued loss work before the activity goes away.
        main.removeCallbacksAndMessages(null);
        if (netCallback != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(netCallback);
            } catch (Exception ignore) {
            }
        }
        super.onDestroy();
    }

    void mainLoadStarted(String url) {
        // The offline screen and non-web schemes are never timed.
        if (url == null || url.startsWith(OFFLINE_BASE)) return;
        if (!url.startsWith("https://") && !url.startsWith("http://")) return;
        // Keep the original start time while a load is already pending.
        if (pendingUrl == null) pendingSince = SystemClock.uptimeMillis();
        // The newest URL replaces the older one, so the retry targets the latest request.
        pendingUrl = url;
        // Checks at once. watchStall removes any queued stallCheck, so only one once-per-second
        // chain exists.
        main.post(this::watchStall);
    }

    void mainLoadEnded() {
        // A running chain stops at its next tick because it finds no pending URL.
        pendingUrl = null;
    }

    private void watchStall() {
        main.removeCallbacks(stallCheck);
        // Copied once because the volatile field can be cleared between reads.
        String stalled = pendingUrl;
        if (stalled == null || isFinishing() || bridge == null || bridge.getWebView() == null) return;
        // Example: a load pending since 10000 ms, checked at 16500 ms with NET_NONE, has waited
        // 6500 ms, which is at least 6000, so the offline screen is shown.
        if (stalledOffline(SystemClock.uptimeMillis() - pendingSince, networkState())) {
            Log.w(TAG, "page request stalled without internet: offline screen");
            pendingUrl = null;
            showOffline(bridge.getWebView(), stalled);
        } else {
            // On a validated network this keeps polling every second until the load ends.
            main.postDelayed(stallCheck, 1000);
        }
    }

    // Replaces the page with the offline screen. The retry URL falls back to
    // the dashboard for a missing, offline or non-http(s) URL.
    void showOffline(WebView webView, String unreachable) {
        // Example: a file: URL or the offline screen's own URL retries HOME_URL instead.
        String retryUrl = (unreachable == null
            || unreachable.startsWith(OFFLINE_BASE)
            || (!unreachable.startsWith("https://") && !unreachable.startsWith("http://")))
            ? HOME_URL : unreachable;
        // JSONObject.quote yields a quoted, escaped string literal, quotes included, so the URL is
        // inserted as literal text rather than as markup or code.
        String html = offlineHtml.replace("__RETRY_URL__", JSONObject.quote(retryUrl));
        pendingUrl = null;
        // Clearing pendingUrl stops the stall watchdog, and stopLoading halts the stalled request
        // before the page is replaced.
        webView.stopLoading();
        // The base URL makes the page's location start with OFFLINE_BASE, which is how the
        // watchdogs and back handling recognise the offline screen.
        webView.loadDataWithBaseURL(OFFLINE_BASE, html, "text/html", "UTF-8", null);
        firstPageReady = true; // users see the retry screen, not a splash
    }

    // --- Back handling ---------------------------------------------------

    static boolean isRootScreen(String url) {
        // A missing URL and the offline screen both count as root, so back there goes to the exit
        // confirmation.
        if (url == null) return true;
        if (url.startsWith(OFFLINE_BASE)) return true;
        try {
            URI uri = new URI(url);
            String path = (uri.getPath() == null || uri.getPath().isEmpty()) ? "/" : uri.getPath();
            // Trims one trailing slash, so "/user/dashboard/" matches while "/" is left as it is.
            if (path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
            // Only GTP's own root routes count as root screens.
            return GtpWebViewClient.isGtpHost(uri.getHost()) && (path.equals("/user/dashboard") || path.equals("/login"));
        } catch (Exception e) {
            return false;
        }
    }

    private void onAppBack() {
        WebView webView = bridge.getWebView();
        // 1. Let the page handle back itself first.
        webView.evaluateJavascript(
            "(window.__gtpApp && window.__gtpApp.back()) ? 1 : 0",
            result -> {
                if ("1".equals(result)) return;
                boolean root = isRootScreen(webView.getUrl());
                // 2. Use the WebView history.
                if (!root && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                // 3. Not on a root screen: go to the dashboard.
                if (!root) {
                    webView.loadUrl(HOME_URL);
                    return;
                }
                // 4. On a root screen: confirm before exiting.
                long now = SystemClock.uptimeMillis();
                // Example: a press at 5000 ms shows the toast, and a press at 6200 ms exits; a
                // press at 8000 ms instead would show the toast again.
                if (now - lastBackAt < 2000) {
                    finish();
                } else {
                    lastBackAt = now;
                    Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();
                }
            }
        );
    }

    // --- Downloads ---------------------------------------------------------

    private void onDownload(String url, String userAgent, String contentDisposition,
                            String mimeType, long contentLength) {
        // A download response ends the main-frame load, so the stall watchdog stops timing it.
        mainLoadEnded();
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                // Only http(s) downloads are supported.
                Toast.makeText(this, R.string.download_not_supported, Toast.LENGTH_LONG).show();
                return;
            }
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // Pass the session cookies along.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            // The WebView's user agent is sent along, so the download request presents the same
            // client as the page.
            request.addRequestHeader("User-Agent", userAgent);
            request.setMimeType(mimeType);
            request.setTitle(filename);
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            // From Android Q the file goes to the public Downloads folder; older releases use the
            // app's own external Downloads folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            } else {
                request.setDestinationInExternalFilesDir(
                    this, Environment.DIRECTORY_DOWNLOADS, filename
                );
            }
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            manager.enqueue(request);
            Toast.makeText(this, getString(R.string.downloading, filename), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logger.error(TAG, "download failed", e);
            // Any failure hands the URL to another app, and openExternal shows a toast if no app
            // can take it.
            openExternal(Uri.parse(url));
        }
    }

    // --- Links opened outside the app --------------------------------------

    void showNotInApp() {
        // runOnUiThread lets this be called from any thread.
        runOnUiThread(() ->
            Toast.makeText(this, R.string.not_in_app, Toast.LENGTH_SHORT).show()
        );
    }

    // Returns whether an app handled the link.
    boolean openExternal(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // BROWSABLE limits the match to activities that accept links, and NEW_TASK starts the
            // target in its own task.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Log the scheme only, not the full target.
            Log.i(TAG, "external link opened outside the app: " + uri.getScheme());
            return true;
        } catch (ActivityNotFoundException e) {
            Log.i(TAG, "external link: no app installed for " + uri.getScheme());
            Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
            return false;
        } catch (Exception e) {
            Logger.error(TAG, "cannot open " + uri, e);
            return false;
        }
    }

    // --- Asset loading ----------------------------------------------------

    // The app script with the stylesheet inlined as a JS string literal.
    private String buildAppJs() {
        String css = readAsset("gtp/gtp-app.css");
        // The CSS is inserted as a quoted JS string literal. A missing stylesheet becomes an empty
        // literal, while a missing script leaves appJs empty.
        return readAsset("gtp/gtp-app.js").replace("__GTP_CSS__", JSONObject.quote(css));
    }

    /**
     * Reads the asset in 8 KB chunks and decodes it as UTF-8. Any failure is logged and yields "",
     * so callers never see an exception.
     */
    private String readAsset(String path) {
        try (InputStream in = getAssets().open(path)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            return buf.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Logger.error(TAG, "asset missing: " + path, e);
            return "";
        }
    }
}
