/*
 * Tests for the file chooser of the app's WebChromeClient. upload calls onShowFileChooser with a
 * single accept type and stores each answered Uri array in order. Each test then reads the intent
 * the activity started for a result and feeds a result back. The cases cover the image chooser
 * with a camera option, the camera permission request, and non-image inputs.
 */
package com.garmetro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class GtpChromeClientTest extends AppTest {
    /**
     * Room for three answers. answered counts callbacks and indexes the next slot, so a fourth
     * answer in one test would overflow the array.
     */
    private final Uri[][] answers = new Uri[3][];
    private int answered = 0;

    private void upload(String accept) {
        // The callback stores whatever array it receives, including null, so a cancel still
        // advances answered.
        web().getWebChromeClient().onShowFileChooser(webView, uris -> answers[answered++] = uris,
            new WebChromeClient.FileChooserParams() {
                @Override public int getMode() { return MODE_OPEN; }
                @Override public String[] getAcceptTypes() { return new String[] { accept }; }
                @Override public boolean isCaptureEnabled() { return false; }
                @Override public CharSequence getTitle() { return null; }
                @Override public String getFilenameHint() { return null; }
                @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
            });
    }

    @Test
    public void imageInputsGetTheChooserWithTheCamera() throws Exception {
        launch(null);
        // With the permission granted up front, an image input yields an ACTION_CHOOSER whose
        // first initial intent is the camera capture.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        upload("image/*");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes its photo to a content Uri under the app's FileProvider authority.
        assertTrue(photo.toString().startsWith("content://com.garmetro.app.fileprovider/"));
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A picked image comes back as the result data and reaches the page as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] { picked }, answers[0]);

        // A list holding a MIME type and an extension still takes the image path, and cancelling
        // answers with null.
        upload("image/png,.jpg");
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(2, answered);
        assertNull(answers[1]);
    }

    @Test
    public void cameraPermissionIsAskedOncePerInstall() throws Exception {
        launch(null);
        // Without the permission, the first image upload asks for CAMERA.
        upload("image/*");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, asked.requestedPermissions);

        upload("image/*");
        // The second upload does not ask again and opens the chooser without the camera intent.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    }

    @Test
    public void otherInputsGoToCapacitorsPicker() throws Exception {
        launch(null);
        // A PDF input starts the params' own ACTION_GET_CONTENT intent and does not ask for the
        // camera.
        upload("application/pdf");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
