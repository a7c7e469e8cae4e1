/*
 * Handles web page file inputs that accept images with its own chooser, which offers the camera
 * next to the content picker. onShowFileChooser stores the WebView callback and params. It then
 * either opens the picker at once or first asks for camera permission, and that permission result
 * then opens the picker. launchPicker consumes the params and may create a cache file for a photo.
 * The picker result handler answers the stored callback exactly once, with the selected URIs, the
 * photo or null. Both launchers are registered in the constructor, so the client has to be built
 * while the activity is still being created, before it starts.
 */
package com.garmetro.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** WebChromeClient with Android file upload. */
public class GtpChromeClient extends BridgeWebChromeClient {
    private final MainActivity activity;
    private final ActivityResultLauncher<Intent> pickerLauncher;
    private final ActivityResultLauncher<String> cameraPermissionLauncher;

    /**
     * Holds at most one unanswered WebView callback; each path that answers it clears it first or
     * right after.
     */
    private ValueCallback<Uri[]> pendingCallback;
    /**
     * Set in onShowFileChooser and cleared by launchPicker, so the permission callback only opens
     * a picker for a request still waiting.
     */
    private WebChromeClient.FileChooserParams pendingParams;
    /**
     * Camera output target for the current picker launch; reset on each launch so an earlier photo
     * is never returned.
     */
    private Uri pendingPhotoUri;
    private File pendingPhotoFile;

    public GtpChromeClient(final Bridge bridge, final MainActivity activity) {
        super(bridge);
        this.activity = activity;

        this.pickerLauncher = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The callback is taken and cleared before any other work, so a second result
                // cannot answer it twice.
                final ValueCallback<Uri[]> cb = pendingCallback;
                pendingCallback = null;
                if (cb == null) return;

                Uri[] uris = null;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    final Intent data = result.getData();
                    // Multiple selections, and some camera results, arrive as ClipData rather than
                    // as a single data URI.
                    if (data != null && data.getClipData() != null
                            && data.getClipData().getItemCount() > 0) {
                        final ClipData clip = data.getClipData();
                        final List<Uri> found = new ArrayList<>();
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            final Uri u = clip.getItemAt(i).getUri();
                            // The camera's output URI can come back in the clip because the camera
                            // intent carries it as ClipData. It is skipped here and only added
                            // below if a photo was really written.
                            if (u != null && !u.equals(pendingPhotoUri)) found.add(u);
                        }
                        // Only the camera output came back in the clip: use the taken photo.
                        if (found.isEmpty() && photoTaken()) found.add(pendingPhotoUri);
                        if (!found.isEmpty()) uris = found.toArray(new Uri[0]);
                    } else if (data != null && data.getData() != null) {
                        uris = new Uri[] { data.getData() };
                    } else if (photoTaken()) {
                        uris = new Uri[] { pendingPhotoUri };
                    }
                }
                // A null value, on cancel or empty results, tells the WebView that nothing was
                // chosen.
                cb.onReceiveValue(uris);
            });

        this.cameraPermissionLauncher = activity.registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                // A denied permission still opens the picker, just without the camera option.
                if (pendingCallback != null && pendingParams != null) {
                    launchPicker(Boolean.TRUE.equals(granted));
                }
            });
    }

    /**
     * A missing or zero-length file counts as no photo, for example when the camera was cancelled
     * after the file URI was handed over.
     */
    private boolean photoTaken() {
        return pendingPhotoFile != null && pendingPhotoFile.exists()
            && pendingPhotoFile.length() > 0;
    }

    private static boolean acceptsImages(final String[] acceptTypes) {
        if (acceptTypes == null || acceptTypes.length == 0) return true;
        for (final String t : acceptTypes) {
            if (t == null) continue;
            for (final String piece : t.split(",")) {
                final String s = piece.trim().toLowerCase();
                if (s.isEmpty() || s.equals("*/*") || s.startsWith("image/")
                        || s.matches("\\.(jpe?g|png|webp|gif|heic|heif)")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onShowFileChooser(final WebView webView,
                                     final ValueCallback<Uri[]> filePathCallback,
                                     final WebChromeClient.FileChooserParams fileChooserParams) {
        // Inputs with capture enabled also go to the bridge's default handling.
        if (fileChooserParams.isCaptureEnabled() || !acceptsImages(fileChooserParams.getAcceptTypes())) {
            // Documents-only uploads: default picker behavior, not the camera flow.
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
        if (pendingCallback != null) {
            pendingCallback.onReceiveValue(null); // a prior callback must be answered
        }
        this.pendingCallback = filePathCallback;
        this.pendingParams = fileChooserParams;

        final boolean hasCamera = ContextCompat.checkSelfPermission(activity,
            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        // The flag is saved before the request is launched, so the permission prompt appears at
        // most once per install, even if the dialog is dismissed.
        final SharedPreferences prefs = activity.getSharedPreferences("gtp_app", Context.MODE_PRIVATE);
        final boolean askedBefore = prefs.getBoolean("asked_camera_for_upload", false);

        if (hasCamera || askedBefore) {
            // The camera permission is requested only once; afterwards the picker opens
            // with whatever permission currently holds.
            launchPicker(hasCamera);
        } else {
            prefs.edit().putBoolean("asked_camera_for_upload", true).apply();
            // The flow continues asynchronously in cameraPermissionLauncher's callback. Returning
            // true tells the WebView that this client now owns filePathCallback.
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
        return true;
    }

    /**
     * Requires pendingParams to be set; callers check this first. Any failure answers the callback
     * with null, so the page's file input is not left waiting.
     */
    private void launchPicker(final boolean withCamera) {
        final WebChromeClient.FileChooserParams params = pendingParams;
        pendingParams = null;
        try {
            final Intent base = new Intent(Intent.ACTION_GET_CONTENT);
            base.addCategory(Intent.CATEGORY_OPENABLE);
            final String[] types = validTypes(params.getAcceptTypes());
            if (types.length == 1) {
                base.setType(types[0]);
            } else if (types.length > 1) {
                base.setType("*/*");
                base.putExtra(Intent.EXTRA_MIME_TYPES, types);
            } else {
                base.setType("*/*");
            }
            if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                base.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            final Intent chooser = Intent.createChooser(base,
                activity.getString(R.string.choose_file));

            pendingPhotoUri = null;
            pendingPhotoFile = null;
            if (withCamera) {
                final Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                final File dir = new File(activity.getCacheDir(), "camera");
                if (!dir.exists()) dir.mkdirs();
                // The timestamp keeps file names apart between launches. getUriForFile needs a
                // FileProvider declared with this authority, or it throws into the catch below.
                pendingPhotoFile = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
                pendingPhotoUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", pendingPhotoFile);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri);
                // Grant read/write access to the output URI through the clip data as well.
                camera.setClipData(ClipData.newRawUri("photo", pendingPhotoUri));
                camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Adds the camera as an extra entry beside the content apps in the chooser.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
            }
            pickerLauncher.launch(chooser);
        } catch (final Exception e) {
            Logger.error(MainActivity.TAG, "file chooser failed", e);
            final ValueCallback<Uri[]> cb = pendingCallback;
            if (cb != null) cb.onReceiveValue(null);
            pendingCallback = null;
        }
    }

    /** Accept-string "image/jpeg,.pdf" → ["image/jpeg","application/pdf"] for MIME_TYPES. */
    private static String[] validTypes(final String[] acceptTypes) {
        // Splits comma-joined entries, resolves ".ext" pieces through MimeTypeMap, drops
        // extensions it cannot resolve, and removes duplicates while keeping first-seen order.
        final List<String> out = new ArrayList<>();
        if (acceptTypes == null) return new String[0];
        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        for (final String t : acceptTypes) {
            if (t == null) continue;
            for (final String piece : t.split(",")) {
                final String p = piece.trim().toLowerCase();
                if (p.isEmpty()) continue;
                String resolved = p.startsWith(".")
                    ? mime.getMimeTypeFromExtension(p.substring(1)) : p;
                if (resolved != null && !out.contains(resolved)) out.add(resolved);
            }
        }
        return out.toArray(new String[0]);
    }
}
