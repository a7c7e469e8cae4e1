/*
 * Base class for the Robolectric tests of the app: before each test it fills in device pieces that
 * Robolectric lacks. launch then starts the manifest's launcher activity and keeps the controller,
 * the activity and the bridge's WebView in fields for subclasses. The helpers reach the WebView's
 * shadow and its client, reply to the last evaluated script, and build WebResourceRequest objects.
 * With these, tests can drive the app's WebView callbacks directly.
 */
package com.garmetro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as the device would, from the manifest's launcher intent, with the parts of the
 * device that Robolectric lacks: an installed WebView package, a ServiceWorkerController and a
 * cookie store that keeps the third-party cookie setting of each WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.ShadowServiceWorkerController.class, AppTest.ShadowCookies.class})
public abstract class AppTest {
    // Set by launch. Each launch replaces all three, so values held from before refer to the
    // previous activity.
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Returns a fresh controller whose settings getter gives null and whose client setter
            // does nothing, so the app's service worker setup has something to call.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    @Implements(CookieManager.class)
    public static class ShadowCookies {
        /**
         * Static so the shadowed getInstance can reach it. installHostParts replaces it before
         * every test, so no cookie or setting carries over between tests.
         */
        static CookieManager cookies;

        @Implementation
        protected static CookieManager getInstance() {
            return cookies;
        }
    }

    @Before
    public void installHostParts() {
        // Third-party acceptance is kept per WebView in a set, so acceptThirdPartyCookies returns
        // what the app last set for that view; cookiesAreKept relies on this.
        ShadowCookies.cookies = new RoboCookieManager() {
            final Set<WebView> thirdParty = new HashSet<>();

            @Override
            public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
                if (accept) thirdParty.add(webView); else thirdParty.remove(webView);
            }

            @Override
            public boolean acceptThirdPartyCookies(WebView webView) {
                return thirdParty.contains(webView);
            }
        };
        // Registers an installed WebView package so that creating the WebView finds one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /** The launcher intent, or with a link as an ACTION_VIEW intent. */
    void launch(String link) throws Exception {
        // The intent comes from the package manager, so the test starts whichever activity the
        // manifest marks as launcher instead of naming one.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.garmetro.app");
        // With a link, the same component is kept but the action becomes ACTION_VIEW and the link
        // becomes the data, as when a link is tapped.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        controller = Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class), intent);
        // setup runs create, start and resume, so the bridge and its WebView exist when they are
        // read on the next line.
        activity = controller.setup().get();
        webView = activity.getBridge().getWebView();
    }

    ShadowWebView web() {
        return shadowOf(webView);
    }

    GtpWebViewClient client() {
        return (GtpWebViewClient) web().getWebViewClient();
    }

    /** Answers the last script the app evaluated, as the page's JS engine would. */
    void answerScript(String result) {
        // Passes the string to the callback the app gave with its most recent evaluateJavascript
        // call, so the app continues as if the page had returned it.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue(result);
    }

    // Builds a GET request marked as having a user gesture. The Origin header is added only for a
    // non-null origin, so callers pass null to leave it out.
    static WebResourceRequest request(String url, boolean mainFrame, boolean redirect, String origin) {
        Map<String, String> headers = new HashMap<>();
        if (origin != null) headers.put("Origin", origin);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return redirect; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
