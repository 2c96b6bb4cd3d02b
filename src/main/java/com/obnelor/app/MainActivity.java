/*
 * Hosts the Capacitor bridge and installs AstWebChromeClient as the WebView's chrome client. Back
 * presses first hide an open keyboard; otherwise the page is asked through a cancelable window
 * event whether the app should go to the background. onDestroy closes the file chooser so any open
 * request is answered.
 */
package com.obnelor.app;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private AstWebChromeClient fileChooser;
    /**
     * Set while the page's answer to a back event is outstanding, so repeated presses are ignored.
     */
    private boolean backPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState);
        if (getBridge() != null && getBridge().getWebView() != null) {
            fileChooser = new AstWebChromeClient(getBridge());
            getBridge().getWebView().setWebChromeClient(fileChooser);
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (backPending || isFinishing() || isDestroyed()) return;
                WebView webView = getBridge() == null ? null : getBridge().getWebView();
                if (webView == null) {
                    moveTaskToBack(true);
                    return;
                }

        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(webView);
        // A back press with the keyboard showing only dismisses the keyboard.
        if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())) {
          new WindowInsetsControllerCompat(getWindow(), webView).hide(WindowInsetsCompat.Type.ime());
          return;
        }

                backPending = true;
                // dispatchEvent returns false when a listener calls preventDefault, and
                // evaluateJavascript passes the result back as a JSON string, so "true" means no
                // listener cancelled and the task moves back.
                webView.evaluateJavascript(
                        "window.dispatchEvent(new Event('ast:android-back',{cancelable:true}))",
                        value -> {
                            backPending = false;
                            if ("true".equals(value) && !isFinishing() && !isDestroyed()) moveTaskToBack(true);
                        });
        }
        });
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy so a pending file request gets null while the launchers are
        // still registered.
        if (fileChooser != null) fileChooser.close();
        super.onDestroy();
    }
}
