/*
 * Connects the WebView to the URL rules and the hosting MainActivity. The static helpers
 * linkAction, isGtpHost and blockFor make decisions from URL parts alone. shouldInterceptRequest
 * uses blockFor to swap blocked requests for empty or notice responses. shouldOverrideUrlLoading
 * checks for purchases first and then uses linkAction to route navigations to the WebView, an
 * external app or an intent. Callbacks across the page life cycle report to the activity: a
 * main-frame request marks a load as started, and commit, finish or a main-frame error marks it as
 * ended.
 */
package com.garmetro.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Logger;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** BridgeWebViewClient + blocking and link routing. */
public class GtpWebViewClient extends BridgeWebViewClient {
    private final MainActivity activity;

    public GtpWebViewClient(final Bridge bridge, final MainActivity activity) {
        super(bridge);
        this.activity = activity;
    }

    /** Navigation decision for an outbound/redirect URL (pure). */
    enum LinkAction { IN_APP, EXTERNAL, INTENT_URI, WEBVIEW }

    /**
     * Examples: ("HTTPS", "m.garmetro.com", false) gives IN_APP; ("https", "example.org",
     * false) gives EXTERNAL, but IN_APP when it is a redirect. Schemes such as "mailto", or a null
     * scheme, fall to the default, EXTERNAL.
     */
    static LinkAction linkAction(final String scheme, final String host, final boolean isRedirect) {
        final String s = scheme == null ? "" : scheme.toLowerCase(Locale.ROOT);
        switch (s) {
            case "intent": return LinkAction.INTENT_URI;
            case "about":
            case "javascript":
            case "data":
            case "blob": return LinkAction.WEBVIEW;
            case "http":
            case "https":
                if (isGtpHost(host)) return LinkAction.IN_APP;
                if (isRedirect) return LinkAction.IN_APP; // redirects stay in the WebView
                return LinkAction.EXTERNAL;
            default: return LinkAction.EXTERNAL;
        }
    }

    static boolean isGtpHost(final String host) {
        if (host == null) return false;
        final String h = host.toLowerCase(Locale.ROOT);
        // Checks the exact domain or a dot-prefixed subdomain, so a look-alike host such as
        // "xgarmetro.com" is not included.
        return h.equals("garmetro.com") || h.endsWith(".garmetro.com");
    }

    enum Block { NONE, AD_TRACKER, PURCHASE_PAGE, PURCHASE_RESOURCE }

    /**
     * The ad check runs first, so a URL that matches both lists is reported as AD_TRACKER. A
     * purchase URL becomes PURCHASE_PAGE only for main-frame loads.
     */
    static Block blockFor(final String url, final boolean isMainFrame) {
        if (AppBlockList.isAdTracker(url)) return Block.AD_TRACKER;
        if (AppBlockList.isPurchaseUrl(url)) {
            return isMainFrame ? Block.PURCHASE_PAGE : Block.PURCHASE_RESOURCE;
        }
        return Block.NONE;
    }

    /**
     * Served in place of a blocked purchase page. The Back button returns through history when
     * there is any, and otherwise replaces the page with the dashboard.
     */
    static final String NOT_IN_APP_HTML =
        "<!doctype html><html><head><meta charset=\"utf-8\">"
        + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
        + "<title>Global Trade Plaza</title>"
        + "<style>body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;"
        + "background:#fff;font:16px/1.5 Roboto,Arial,sans-serif;color:#1f2937}"
        + "div{padding:24px;text-align:center;max-width:320px}p{margin:0 0 20px}"
        + "button{min-height:48px;padding:0 28px;border:0;border-radius:24px;background:#0b3a8c;"
        + "color:#fff;font:600 16px Roboto,Arial,sans-serif}</style></head><body><div>"
        + "<p>This option isn't available in the app.</p>"
        + "<button type=\"button\" onclick=\"history.length>1?history.back():"
        + "location.replace('https://garmetro.com/user/dashboard')\">Back</button>"
        + "</div></body></html>";

    /** Empty 204 response for blocked requests; echoes the request Origin for CORS
        and disables caching. */
    private static WebResourceResponse emptyResponse(final WebResourceRequest request) {
        // Echoing the exact Origin is needed because CORS does not allow a "*" origin when
        // credentials are allowed. Without the echo, a blocked cross-origin fetch would show up as
        // a CORS error rather than an empty success.
        final Map<String, String> headers = new HashMap<>();
        final String origin = request.getRequestHeaders() == null
            ? null : request.getRequestHeaders().get("Origin");
        if (origin != null) {
            headers.put("Access-Control-Allow-Origin", origin);
            headers.put("Access-Control-Allow-Credentials", "true");
        }
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse("text/plain", "utf-8", 204, "No Content",
            headers, new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
        // Capacitor's internal paths are left to the bridge.
        final String path = request.getUrl().getPath();
        if (path != null && path.startsWith("/_capacitor_")) {
            return super.shouldInterceptRequest(view, request);
        }
        // Runs for every main-frame request, blocked or not, and before the block decision. It is
        // called on a WebView background thread, not the UI thread.
        if (request.isForMainFrame()) activity.mainLoadStarted(request.getUrl().toString());

        switch (blockFor(request.getUrl().toString(), request.isForMainFrame())) {
            case AD_TRACKER:
                // No logging here: this path can fire very often on pixel-heavy pages.
                return emptyResponse(request); // 204 no-content
            // Scripts, frames and fetches for purchase URLs get the same empty 204 as trackers.
            case PURCHASE_RESOURCE:
                return emptyResponse(request);
            // Returning a 200 HTML body keeps the requested URL in the address while showing the
            // notice instead of the page.
            case PURCHASE_PAGE: {
                Logger.info(MainActivity.TAG, "purchase page not loaded in the app");
                final Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store");
                return new WebResourceResponse("text/html", "utf-8", 200, "OK", headers,
                    new ByteArrayInputStream(NOT_IN_APP_HTML.getBytes(StandardCharsets.UTF_8)));
            }
            default:
                return null; // let the WebView load the request normally
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        // Subframe navigations are never routed or blocked here; their requests still pass through
        // shouldInterceptRequest.
        if (!request.isForMainFrame()) return false; // subframes: default handling
        final Uri url = request.getUrl();
        // Purchase URLs are never loaded; the activity shows the not-in-app notice instead.
        if (AppBlockList.isPurchaseUrl(url.toString())) {
            activity.showNotInApp();
            return true;
        }
        // Reached only for non-purchase URLs, because gateway hosts were already caught by the
        // check above.
        switch (linkAction(url.getScheme(), url.getHost(), request.isRedirect())) {
            case EXTERNAL:
                activity.openExternal(url);
                return true;
            case INTENT_URI:
                try {
                    // Only browsable intents: strip component/selector and add BROWSABLE.
                    // If no app handles it, fall back to browser_fallback_url.
                    final Intent intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        activity.startActivity(intent);
                    } catch (final Exception e) {
                        // If no app accepts the intent, the page's "browser_fallback_url" extra
                        // opens externally when present, and otherwise nothing happens.
                        final String fallback = intent.getStringExtra("browser_fallback_url");
                        if (fallback != null) activity.openExternal(Uri.parse(fallback));
                    }
                } catch (final Exception ignored) {
                    // Returns true even for malformed intent links, so the WebView never tries to
                    // load an "intent:" URL itself.
                    Logger.warn(MainActivity.TAG, "bad intent link");
                }
                return true;
            case WEBVIEW:
                return false;
            case IN_APP:
            default:
                return false; // WebView follows; mainLoadStarted fires in shouldInterceptRequest
        }
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // mainLoadStarted is driven by shouldInterceptRequest.
    }

    @Override
    public void onPageCommitVisible(final WebView view, final String url) {
        super.onPageCommitVisible(view, url);
        // Both this and onPageFinished call mainLoadEnded, so the activity receives it more than
        // once per load.
        activity.mainLoadEnded();
        activity.onPageVisible(url);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        activity.mainLoadEnded();
        // App script is injected only into pages on the site's own domain, not into external pages
        // loaded as redirects.
        if (url != null && isGtpHost(Uri.parse(url).getHost())) {
            view.evaluateJavascript(activity.getAppJs(), null);
        }
        // Called after every finished page, whatever its host.
        activity.onFirstPageReady();
        // Writes in-memory cookies to persistent storage, so a session survives the process being
        // killed.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request,
                                final WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Subresource failures are ignored; only main-frame failures end the load or show the
        // offline view.
        if (!request.isForMainFrame()) return;
        // The load is marked ended before the unsupported-scheme check, so even that case clears
        // the loading state.
        activity.mainLoadEnded();
        // Unsupported-scheme errors are not network failures.
        if (error.getErrorCode() == ERROR_UNSUPPORTED_SCHEME) {
            return;
        }
        Logger.warn(MainActivity.TAG, "page failed (" + error.getErrorCode() + ") "
            + error.getDescription());
        activity.showOffline(view, request.getUrl().toString());
    }

    @Override
    public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
        // Always returning true keeps Android from killing the app after a renderer crash. When
        // the bridge does not handle the crash, the activity is rebuilt with a new WebView.
        final boolean handled = super.onRenderProcessGone(view, detail);
        if (!handled) {
            // Rebuild the activity when the bridge did not handle the renderer loss.
            activity.recreate();
        }
        return true;
    }
}
