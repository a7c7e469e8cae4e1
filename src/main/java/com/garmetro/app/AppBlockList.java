/*
 * Classifies a URL string, with no other input, as either an ad or tracking request or a purchase
 * page or payment-gateway request. Both public checks first run the string through parse, which
 * retries a malformed query in a relaxed form before giving up. Host rules compare the lowercased
 * host against fixed suffix lists using hostIs. Path rules match the raw, still percent-encoded
 * path. isPurchaseUrl relies on GtpWebViewClient.isGtpHost to tell whether a host belongs to the
 * site's own domain.
 */
package com.garmetro.app;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Per-request classification based on the URL alone.
 * Pure functions; no logging.
 */
final class AppBlockList {
    private AppBlockList() {}

    /**
     * Anchored at both ends, with an optional "/..." tail, so "/pricing/gold" matches but
     * "/pricingx" does not; the tail-less form needs trailing slashes trimmed first.
     */
    static final Pattern PURCHASE_PATH = Pattern.compile(
        "^/(membership|membership-details|membership-payment|advertise|advertise-details|buy-leads-plans|price-plans|pricing|premium-membership|checkout|upgrade|promotion/membership)(/.*)?$",
        Pattern.CASE_INSENSITIVE);

    /**
     * Matched through hostIs, so each entry also covers all of its subdomains.
     */
    private static final String[] GATEWAY_HOSTS = {
        "payu.in", "payumoney.com", "payu.com", "cashfree.com", "paypal.com", "paypalobjects.com",
        "paypal.me", "razorpay.com", "rzp.io", "dodopayments.com", "ccavenue.com", "instamojo.com",
        "paytm.in", "paytmpayments.com", "phonepe.com", "billdesk.com", "2checkout.com", "paddle.com"
    };

    // Hosts blocked outright, including all of their subdomains.
    private static final String[] AD_HOSTS = {
        "connect.facebook.net", "stape.do", "stape.io", "stape.net",
        "googleadservices.com", "doubleclick.net", "googlesyndication.com", "adservice.google.com",
        "bat.bing.com", "px.ads.linkedin.com", "snap.licdn.com", "analytics.tiktok.com",
        "static.ads-twitter.com", "analytics.twitter.com", "ads.yahoo.com"
    };

    private static final Pattern GOOGLE_HOST =
        Pattern.compile("^(www\\.)?google\\.[a-z]{2,3}(\\.[a-z]{2})?$");
    private static final Pattern FACEBOOK_HOST =
        Pattern.compile("^((www|m|web)\\.)?facebook\\.com$");

    static boolean hostIs(final String host, final String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    static boolean isGatewayHost(final String host) {
        if (host == null) return false;
        final String h = host.toLowerCase(Locale.ROOT);
        for (final String gateway : GATEWAY_HOSTS) {
            if (hostIs(h, gateway)) return true;
        }
        return false;
    }

    /** True for gateway hosts, or for garmetro.com paths in PURCHASE_PATH. */
    static boolean isPurchaseUrl(final String url) {
        final URI uri = parse(url);
        if (uri == null || uri.getHost() == null) return false;
        final String host = uri.getHost().toLowerCase(Locale.ROOT);

        // Gateway hosts count as purchases whatever their path, and this is checked before the
        // own-domain test.
        if (isGatewayHost(host)) return true;
        if (!GtpWebViewClient.isGtpHost(host)) return false;

        // An empty path becomes "/", and one trailing slash is dropped while keeping "/" itself,
        // so "/pricing/" matches like "/pricing".
        String path = (uri.getRawPath() == null || uri.getRawPath().isEmpty()) ? "/" : uri.getRawPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return PURCHASE_PATH.matcher(path).matches();
    }

    /** True for ad/tracker hosts, and for the path-scoped Facebook, Google and analytics cases. */
    static boolean isAdTracker(final String url) {
        final URI uri = parse(url);
        if (uri == null || uri.getHost() == null) return false;
        final String host = uri.getHost().toLowerCase(Locale.ROOT);
        final String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        final String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();

        for (final String adHost : AD_HOSTS) {
            if (hostIs(host, adHost)) return true;
        }
        // Once a Facebook host matches, the result is decided here, so that host never reaches the
        // later checks.
        if (FACEBOOK_HOST.matcher(host).matches()) {
            return path.equals("/tr") || path.startsWith("/tr/");
        }
        if (GOOGLE_HOST.matcher(host).matches()) {
            return path.startsWith("/pagead/") || path.startsWith("/ads/") || path.startsWith("/ccm/");
        }
        // googletagmanager.com/gtag/* is blocked ONLY when the query carries a conversion id
        // (AW-/DC-); other gtag usage passes through.
        if (hostIs(host, "googletagmanager.com") && path.startsWith("/gtag/")) {
            // Example: "v=2&id=AW-123" matches, while "id=G-1" and "xid=AW-1" do not, because
            // "id=" must begin the query or follow '&'.
            return Pattern.compile("(^|&)id=(AW|DC)-", Pattern.CASE_INSENSITIVE)
                          .matcher(query).find();
        }
        if (hostIs(host, "analytics.google.com") || hostIs(host, "google-analytics.com")) {
            return path.startsWith("/measurement/conversion");
        }
        return false;
    }

    /**
     * Returns null for a null or unparseable URL, and both callers treat null as "not matched".
     */
    private static URI parse(final String url) {
        if (url == null) return null;
        try {
            return new URI(url);
        } catch (final Exception e) {
            // Fall back to a query-tolerant URI: keep scheme/authority/path intact and
            // replace anything outside the relaxed character set in the query with '_'.
            final int q = url.indexOf('?');
            // Without a '?', there is no query to relax, so the URL is rejected.
            if (q < 0) return null;
            try {
                final URI base = new URI(url.substring(0, q));
                // Example: "a=1 b|c" becomes "a=1_b_c". Any '#' is also replaced, so a fragment is
                // folded into the query.
                final String query = url.substring(q + 1).replaceAll("[^A-Za-z0-9=&_.~%-]", "_");
                return new URI(base.getScheme(), base.getRawAuthority(), base.getRawPath(), query, null);
            } catch (final Exception e2) {
                return null;
            }
        }
    }
}
