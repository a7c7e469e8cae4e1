package com.garmetro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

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
 * device that Robolectric lacks: an installed WebView package and a ServiceWorkerController.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowServiceWorkerController.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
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

    @Before
    public void installWebView() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /** The launcher intent, or with a link as an ACTION_VIEW intent. */
    MainActivity launch(String link) throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.garmetro.app");
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(android.net.Uri.parse(link));
        controller = Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class), intent);
        activity = controller.setup().get();
        webView = activity.getBridge().getWebView();
        return activity;
    }

    ShadowWebView web() {
        return shadowOf(webView);
    }
}
