package com.garmetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startLoadsTheDashboardWithTheAppClients() throws Exception {
        launch(null);
        assertEquals(MainActivity.HOME_URL, web().getLastLoadedUrl());
        System.out.println("UA=" + webView.getSettings().getUserAgentString()); assertTrue(webView.getSettings().getUserAgentString().endsWith(
            "GTPApp/2.0 gtpa/" + activity.getString(R.string.gtp_ua_token)));
        assertTrue(web().getWebViewClient() instanceof GtpWebViewClient);
        assertTrue(web().getWebChromeClient() instanceof GtpChromeClient);
    }
}
