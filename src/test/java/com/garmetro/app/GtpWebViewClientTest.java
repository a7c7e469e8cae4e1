/*
 * Tests for GtpWebViewClient's request interception and link routing, each run after a plain
 * launch. shouldInterceptRequest answers blocked trackers and purchase pages itself.
 * shouldOverrideUrlLoading decides whether a navigation stays in the WebView, goes to another app
 * through an ACTION_VIEW intent, or is refused with a toast.
 */
package com.garmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GtpWebViewClientTest extends AppTest {

    @Test
    public void adAndTrackerRequestsGetAnEmpty204() throws Exception {
        launch(null);
        // A tracker sub-request gets a 204 whose Access-Control-Allow-Origin echoes the request's
        // Origin, so a cross-origin fetch by the page sees an empty, finished response.
        WebResourceResponse blocked = client().shouldInterceptRequest(webView, request(
            "https://www.googleadservices.com/pagead/conversion.js", false, false, "https://garmetro.com"));
        assertEquals(204, blocked.getStatusCode());
        assertEquals("https://garmetro.com", blocked.getResponseHeaders().get("Access-Control-Allow-Origin"));
        // A tag request with a non-conversion id returns null, which leaves the WebView to load it
        // itself.
        assertNull(client().shouldInterceptRequest(webView, request(
            "https://www.googletagmanager.com/gtag/js?id=G-12345", false, false, null)));
    }

    @Test
    public void purchasePagesAreKeptOut() throws Exception {
        launch(null);
        String pricing = "https://garmetro.com/pricing/gold";
        // As a main-frame load, a purchase page is replaced by NOT_IN_APP_HTML with status 200. As
        // a sub-request, the same URL gets a 204.
        WebResourceResponse page = client().shouldInterceptRequest(webView, request(pricing, true, false, null));
        assertEquals(200, page.getStatusCode());
        assertEquals(GtpWebViewClient.NOT_IN_APP_HTML,
            new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(204, client().shouldInterceptRequest(webView, request(pricing, false, false, null))
            .getStatusCode());
        // Navigating to that page is cancelled and a not_in_app toast is shown.
        assertTrue(client().shouldOverrideUrlLoading(webView, request(pricing, true, false, null)));
        assertEquals(activity.getString(R.string.not_in_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksAreRoutedInAppOrToOtherApps() throws Exception {
        launch(null);
        // Site pages, and redirects even to another host, stay in the WebView.
        assertFalse(client().shouldOverrideUrlLoading(webView, request("https://www.garmetro.com/x", true, false, null)));
        assertFalse(client().shouldOverrideUrlLoading(webView, request("https://sso.example.org/", true, true, null)));

        // A non-redirect navigation to another host is cancelled and handed to a BROWSABLE
        // ACTION_VIEW intent.
        assertTrue(client().shouldOverrideUrlLoading(webView, request("https://example.org/a", true, false, null)));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.org/a", external.getDataString());
        assertTrue(external.hasCategory(Intent.CATEGORY_BROWSABLE));

        // From here on only a browser takes links.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The fake browser takes only VIEW intents with the DEFAULT and BROWSABLE categories and
        // the https scheme, so neither the intent URI's own scheme nor mailto has a handler.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addCategory(Intent.CATEGORY_BROWSABLE);
        https.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, https);

        // With no app for the intent URI's scheme, the client opens its browser_fallback_url,
        // decoded, in the browser.
        assertTrue(client().shouldOverrideUrlLoading(webView, request(
            "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fapp;end",
            true, false, null)));
        assertEquals("https://example.org/app", shadowOf(activity).getNextStartedActivity().getDataString());

        // With no handler at all, the link is still consumed, nothing is started and a
        // no_app_for_link toast appears.
        assertTrue(client().shouldOverrideUrlLoading(webView, request("mailto:sales@example.org", true, false, null)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_app_for_link), ShadowToast.getTextOfLatestToast());
    }
}
