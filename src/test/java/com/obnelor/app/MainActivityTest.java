/*
 * Runs MainActivity under Robolectric and checks how its WebChromeClient routes file-chooser
 * requests, trims and dedupes picker results, refuses overlapping choosers and handles the back
 * button. Before each test, start builds the activity and takes its WebView. The show helper
 * stands in for a page's file input by calling onShowFileChooser with answers::add as the
 * callback. The choose helper then reads the intent the activity started, and answer feeds a
 * result back through the shadow activity, so each delivery lands in answers in order.
 */
package com.obnelor.app;

import static com.obnelor.app.AstWebChromeClient.pickerRoute;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import com.obnelor.app.AstWebChromeClient.PickerRoute;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {
    private static final int SINGLE = FileChooserParams.MODE_OPEN;
    private static final int MULTIPLE = FileChooserParams.MODE_OPEN_MULTIPLE;
    /**
     * Holds every value the chooser callback receives, including null for cancelled or refused
     * choosers, and tests index it by how many choosers they have finished.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // Test-only stand-in: Robolectric has no WebView package, and Capacitor checks its version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Building from the app's own launch intent and calling setup drives create, start and
        // resume, so the bridge and its WebView exist before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage("com.obnelor.app")).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startLoadsThePageAndInstallsTheChooser() throws Exception {
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof AstWebChromeClient);
        // Opening the bundled page throws if the asset is absent, which fails the test with no
        // assertion needed.
        activity.getAssets().open("public/index.html").close();
    }

    @Test
    public void photosAndVideosOpenThePhotoPicker() {
        Intent picker = choose(MULTIPLE, "image/*", "video/*");
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals(20, picker.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        // Twenty-five URIs named 0 to 21 and then 0 to 2 again show the result is cut to the first
        // 20 in order: index 19 stays "19" and entries 20 onward are dropped.
        Uri[] picked = new Uri[25];
        for (int i = 0; i < picked.length; i++) picked[i] = uri(String.valueOf(i % 22));
        answer(picker, Activity.RESULT_OK, picked);
        assertEquals(20, answers.get(0).length);
        assertEquals(uri("19"), answers.get(0)[19]);

        // One comma-joined accept string in single mode still reaches the photo picker, and only
        // the first of the two returned URIs is kept.
        answer(choose(SINGLE, "video/*,image/*"), Activity.RESULT_OK, uri("a"), uri("b"));
        assertArrayEquals(new Uri[] { uri("a") }, answers.get(1));
        answer(choose(MULTIPLE, "image/*", "video/*"), Activity.RESULT_CANCELED);
        assertNull(answers.get(2));
    }

    @Test
    public void documentsOpenTheDocumentPicker() {
        Intent picker = choose(MULTIPLE, "");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertTrue((picker.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        answer(picker, Activity.RESULT_OK, uri("a"), uri("b"), uri("a"));
        assertArrayEquals(new Uri[] { uri("a"), uri("b") }, answers.get(0));

        // Single mode turns multiple selection off and keeps only the first URI, here b out of b,
        // a.
        picker = choose(SINGLE, "*/*");
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        answer(picker, Activity.RESULT_OK, uri("b"), uri("a"));
        assertArrayEquals(new Uri[] { uri("b") }, answers.get(1));
        // No accept types at all also reaches the document picker, and a cancel answers null.
        answer(choose(SINGLE), Activity.RESULT_CANCELED);
        assertNull(answers.get(2));
    }

    @Test
    public void otherInputsGoToCapacitorsChooser() {
        // This type falls through to the intent built by createIntent, and its results pass
        // through unchanged, duplicates included.
        Intent picker = choose(SINGLE, "text/plain");
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        answer(picker, Activity.RESULT_OK, uri("a"), uri("a"));
        assertArrayEquals(new Uri[] { uri("a"), uri("a") }, answers.get(0));
    }

    @Test
    public void oneChooserAtATimeAndFailuresAnswerNull() {
        // With activity checking on, nothing resolves the document intent, so starting it fails
        // and the callback gets null at once.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        show(SINGLE, "*/*");
        assertNull(answers.get(0));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // The first chooser stays open, so the second request is answered null and starts no
        // activity, leaving exactly two answers.
        choose(SINGLE, "*/*");
        show(SINGLE, "image/*", "video/*");
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void backAsksThePageBeforeLeaving() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'ast:android-back'"));
        ValueCallback<String> page = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // While the page has not replied, a second press sends no new script, so the same callback
        // object remains.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertSame(page, shadowOf(webView).getLastEvaluatedJavascriptCallback());

        // A "false" reply keeps the task in front, while a later press answered "true" moves the
        // task back without finishing the activity.
        page.onReceiveValue("false");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closingAnswersAnOpenChooserOnce() {
        choose(MULTIPLE, "image/*", "video/*");
        // Destroying the activity with a chooser open answers it null exactly once.
        controller.destroy();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void pickerRouteRules() {
        // Accept types are trimmed, matched without case and split on commas. A true second
        // argument, a lone image type in multiple mode, and save mode with null types all give
        // DEFAULT. Null and blank types alone count as documents.
        assertEquals(PickerRoute.MEDIA, pickerRoute(new String[] { " IMAGE/* , Video/*" }, false, SINGLE));
        assertEquals(PickerRoute.DEFAULT, pickerRoute(new String[] { "image/*", "video/*" }, true, SINGLE));
        assertEquals(PickerRoute.DEFAULT, pickerRoute(new String[] { "image/*" }, false, MULTIPLE));
        assertEquals(PickerRoute.DEFAULT, pickerRoute(null, false, FileChooserParams.MODE_SAVE));
        assertEquals(PickerRoute.DOCUMENTS, pickerRoute(new String[] { null, " " }, false, MULTIPLE));
    }

    private void show(int mode, String... acceptTypes) {
        // The client is expected to return true for every request, even ones it answers with null.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return acceptTypes; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // Only the DEFAULT route uses this intent in these tests, and it reads just the first
            // accept type.
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(acceptTypes[0]); }
        }));
    }

    private Intent choose(int mode, String... acceptTypes) {
        show(mode, acceptTypes);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void answer(Intent picker, int resultCode, Uri... uris) {
        Intent data = new Intent();
        // Results arrive only as clip items, never through setData: the first URI creates the
        // ClipData and the rest are appended.
        if (uris.length > 0) data.setClipData(ClipData.newRawUri(null, uris[0]));
        for (int i = 1; i < uris.length; i++) data.getClipData().addItem(new ClipData.Item(uris[i]));
        shadowOf(activity).receiveResult(picker, resultCode, data);
    }

    private static Uri uri(String name) {
        // Equal names give equal Uris, which the duplicate and ordering checks compare against.
        return Uri.parse("content://files/" + name);
    }
}
