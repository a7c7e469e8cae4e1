/*
 * Unit tests for the two static URL checks of AppBlockList, isAdTracker and isPurchaseUrl. Each
 * test passes plain URL strings and asserts true or false. Together the cases pin down host suffix
 * matching, path prefixes, query parameter rules and how characters that a strict URI parser would
 * reject are handled.
 */
package com.garmetro.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppBlockListTest {

    @Test
    public void adHostsCoverTheirSubdomainsButNotLookAlikes() {
        assertTrue(AppBlockList.isAdTracker("https://stats.g.doubleclick.net/j/collect"));
        assertTrue(AppBlockList.isAdTracker("https://connect.facebook.net/en_US/fbevents.js"));
        assertFalse(AppBlockList.isAdTracker("https://notdoubleclick.net/x.js"));
        assertFalse(AppBlockList.isAdTracker("https://garmetro.com/doubleclick.net"));
    }

    @Test
    public void facebookAndGoogleAreBlockedOnTheirTrackingPathsOnly() {
        assertTrue(AppBlockList.isAdTracker("https://www.facebook.com/tr?id=1&ev=PageView"));
        assertTrue(AppBlockList.isAdTracker("https://m.facebook.com/tr/"));
        assertFalse(AppBlockList.isAdTracker("https://www.facebook.com/track"));
        assertFalse(AppBlockList.isAdTracker("https://www.facebook.com/garmetro"));
        assertTrue(AppBlockList.isAdTracker("https://www.google.co.in/pagead/1p-conversion/1/"));
        assertTrue(AppBlockList.isAdTracker("https://google.com/ccm/collect"));
        assertFalse(AppBlockList.isAdTracker("https://www.google.com/search?q=pagead"));
        assertTrue(AppBlockList.isAdTracker("https://www.google-analytics.com/measurement/conversion/1"));
        assertFalse(AppBlockList.isAdTracker("https://www.google-analytics.com/g/collect"));
    }

    @Test
    public void gtagIsBlockedOnlyForConversionIds() {
        assertTrue(AppBlockList.isAdTracker("https://www.googletagmanager.com/gtag/js?id=AW-123"));
        assertTrue(AppBlockList.isAdTracker("https://www.googletagmanager.com/gtag/js?l=dl&id=dc-9"));
        assertFalse(AppBlockList.isAdTracker("https://www.googletagmanager.com/gtag/js?id=G-123"));
        assertFalse(AppBlockList.isAdTracker("https://www.googletagmanager.com/gtag/js?xid=AW-123"));
        assertFalse(AppBlockList.isAdTracker("https://www.googletagmanager.com/gtm.js?id=AW-123"));
    }

    @Test
    public void malformedQueriesAreReadRelaxed() {
        assertTrue(AppBlockList.isAdTracker("https://www.googletagmanager.com/gtag/js?id=AW-1|x y"));
        assertTrue(AppBlockList.isPurchaseUrl("https://garmetro.com/pricing?plan={gold}"));
        assertFalse(AppBlockList.isAdTracker("https://doubleclick .net/x"));
    }

    @Test
    public void purchasePathsAreAnchoredOnTheSitesHosts() {
        assertTrue(AppBlockList.isPurchaseUrl("https://garmetro.com/pricing"));
        assertTrue(AppBlockList.isPurchaseUrl("https://www.garmetro.com/Pricing/"));
        assertTrue(AppBlockList.isPurchaseUrl("https://m.garmetro.com/promotion/membership/gold"));
        assertFalse(AppBlockList.isPurchaseUrl("https://garmetro.com/pricingx"));
        assertFalse(AppBlockList.isPurchaseUrl("https://garmetro.com/blog/pricing"));
        assertFalse(AppBlockList.isPurchaseUrl("https://xgarmetro.com/pricing"));
        assertFalse(AppBlockList.isPurchaseUrl("https://example.org/checkout"));
    }

    @Test
    public void gatewayHostsArePurchasesOnAnyPath() {
        assertTrue(AppBlockList.isPurchaseUrl("https://checkout.razorpay.com/v1/checkout.js"));
        assertTrue(AppBlockList.isPurchaseUrl("https://www.paypal.com/"));
        assertFalse(AppBlockList.isPurchaseUrl("https://notpaypal.com/"));
    }
}
