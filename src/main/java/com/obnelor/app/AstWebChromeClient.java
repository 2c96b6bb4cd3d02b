/*
 * Routes WebView file-input requests to Android's photo picker, the system document picker or
 * Capacitor's default chooser, and returns the chosen URIs through the page's callback.
 * onShowFileChooser classifies each request with pickerRoute, stores the callback in pending with
 * a cap in selectionLimit, and then launches one of the three launchers registered in the
 * constructor. Every result path ends in finish, which answers only the still-pending callback,
 * de-duplicates and trims to the cap, and clears pending so the next request can start. close
 * answers any open request with null and unregisters the launchers.
 */
package com.obnelor.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.Logger;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Maps Android native pickers to the same web file-input callback used by Capacitor.
 */
public final class AstWebChromeClient extends BridgeWebChromeClient {
    /**
     * Caps the photo picker's multiple selection and the selectionLimit used for multiple-mode
     * requests.
     */
    private static final int MAX_FILES = 20;
    enum PickerRoute { DEFAULT, MEDIA, DOCUMENTS }

    private final Bridge bridge;
    private final ActivityResultLauncher<PickVisualMediaRequest> singleMedia;
    private final ActivityResultLauncher<PickVisualMediaRequest> multipleMedia;
    private final ActivityResultLauncher<Intent> documents;
    /**
     * Callback of the one request in flight; while it is non-null, new requests are refused.
     */
    private ValueCallback<Uri[]> pending;
    /**
     * 0 means no trimming (the default route); otherwise it is 1 or MAX_FILES, set before each
     * launch.
     */
    private int selectionLimit;
    /**
     * Once set by close, every new request and every late result is answered with null.
     */
    private boolean closed;

    public AstWebChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
        // Result lambdas read pending when the result arrives, so each result answers whichever
        // request is current.
        this.singleMedia = bridge.registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                uri -> finish(pending, uri == null ? null : new Uri[] { uri })
        );
        this.multipleMedia = bridge.registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(MAX_FILES),
                uris -> finish(pending, uris == null ? null : uris.toArray(new Uri[0]))
        );
        this.documents = bridge.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent data = result.getData();
                    if (result.getResultCode() != Activity.RESULT_OK || data == null) {
                        finish(pending, null);
                        return;
                    }
                    // The LinkedHashSet keeps pick order and drops repeated URIs, and the loop
                    // stops once selectionLimit items are collected.
                    Set<Uri> uris = new LinkedHashSet<>();
                    ClipData clip = data.getClipData();
                    if (clip != null) {
                        for (int i = 0; i < clip.getItemCount() && uris.size() < selectionLimit; i++) {
                            Uri uri = clip.getItemAt(i).getUri();
                            if (uri != null) uris.add(uri);
                        }
                    } else if (data.getData() != null) {
                        uris.add(data.getData());
                    }
                    // An empty array is turned into null by finish, because selectionLimit is
                    // positive on this route.
                    finish(pending, uris.toArray(new Uri[0]));
                }
        );
    }

    static PickerRoute pickerRoute(String[] acceptTypes, boolean captureEnabled, int mode) {
        if (captureEnabled || (mode != FileChooserParams.MODE_OPEN && mode != FileChooserParams.MODE_OPEN_MULTIPLE)) {
            return PickerRoute.DEFAULT;
        }

        Set<String> types = new LinkedHashSet<>();
        if (acceptTypes != null) {
            for (String accept : acceptTypes) {
                if (accept == null) continue;
                for (String type : accept.split(",")) {
                    String normalized = type.trim().toLowerCase(Locale.ROOT);
                    if (!normalized.isEmpty()) types.add(normalized);
                }
            }
        }
        if (types.isEmpty() || types.size() == 1 && types.contains("*/*")) {
            return PickerRoute.DOCUMENTS;
        }
        if (types.size() == 2 && types.contains("image/*") && types.contains("video/*")) {
            return PickerRoute.MEDIA;
        }
        return PickerRoute.DEFAULT;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A second request, or one that arrives during teardown, gets null at once; returning true
        // tells WebView this class has taken the callback.
        if (closed || bridge.getActivity().isFinishing() || bridge.getActivity().isDestroyed() || pending != null) {
            callback.onReceiveValue(null);
            return true;
        }

        PickerRoute route = pickerRoute(params.getAcceptTypes(), params.isCaptureEnabled(), params.getMode());
        // pending must be set before launching so the result lambdas and finish can match it.
        pending = callback;
        // Example: MEDIA in MODE_OPEN gives 1 and uses singleMedia, while MODE_OPEN_MULTIPLE gives
        // 20 and uses multipleMedia.
        selectionLimit = route == PickerRoute.DEFAULT ? 0
                : params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE ? MAX_FILES : 1;
        try {
            if (route == PickerRoute.MEDIA) {
                PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                        .build();
                if (selectionLimit == 1) singleMedia.launch(request);
                else multipleMedia.launch(request);
            } else if (route == PickerRoute.DOCUMENTS) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, selectionLimit > 1);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                documents.launch(intent);
            } else if (!super.onShowFileChooser(view, uris -> finish(callback, uris), params)) {
                finish(callback, null);
            }
        } catch (RuntimeException e) {
            Logger.warn("File chooser could not be opened: " + e.getClass().getSimpleName());
            finish(callback, null);
        }
        return true;
    }

    private void finish(ValueCallback<Uri[]> callback, Uri[] uris) {
        // Stale or repeated results whose callback is no longer pending are dropped.
        if (callback == null || callback != pending) return;
        Uri[] value = uris;
        // Example with limit 1 and [a, null, a, b]: limited becomes {a}, so [a] is sent; with
        // limit 20 it becomes [a, b]; with no non-null URIs it becomes null.
        if (selectionLimit > 0 && uris != null) {
            Set<Uri> limited = new LinkedHashSet<>();
            for (Uri uri : uris) {
                if (uri != null) limited.add(uri);
                if (limited.size() >= selectionLimit) break;
            }
            value = limited.isEmpty() ? null : limited.toArray(new Uri[0]);
        }
        // pending is cleared before the callback runs, so a page that opens a new chooser from the
        // callback is not refused.
        pending = null;
        callback.onReceiveValue(closed ? null : value);
    }

    public void close() {
        closed = true;
        // The pending request is answered before the launchers are unregistered, since they can no
        // longer deliver a result afterwards.
        finish(pending, null);
        singleMedia.unregister();
        multipleMedia.unregister();
        documents.unregister();
    }
}
