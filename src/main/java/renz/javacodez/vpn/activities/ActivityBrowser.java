/*
 * Hosts an in-app browser. onCreate inflates the layout, takes the progress bar and WebView,
 * attaches page and chrome clients that are each given this activity, turns on scripting, storage,
 * zoom and form saving, then loads a fixed start page. Back moves through the page history before
 * it closes the activity. The two static getters let other code reach the private progress bar and
 * preferences editor of an instance.
 */
package renz.javacodez.vpn.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import dev.scbuild.xvpnlite.R;

import unnamed.AppSignatureGuard;
import unnamed.BaseActivity;
import unnamed.BrowserChromeClient;
import unnamed.BrowserPageClient;

public class ActivityBrowser extends BaseActivity implements View.OnClickListener {

    private ProgressBar progressBar;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private WebView webView;

    /**
     * Static accessor for the private progress bar of the given instance; it returns null until
     * onCreate has run.
     */
    public static ProgressBar getProgressBar(ActivityBrowser browser) {
        return browser.progressBar;
    }

    /**
     * The editor is created once in onCreate and shared, so changes made through it are stored
     * only when a caller applies or commits them.
     */
    public static SharedPreferences.Editor getPrefsEditor(ActivityBrowser browser) {
        return browser.prefsEditor;
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first, and the default handler finishes the activity only
        // when there is nothing to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Required by View.OnClickListener; no click is handled here.
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppSignatureGuard.verify(this, "com.aide.ui.fagmmmu");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor is kept for the life of the activity instead of a new one per write.
        prefsEditor = prefs.edit();
        progressBar = (ProgressBar) findViewById(R.id.web_progress);
        this.webView = (WebView) findViewById(R.id.webview);
        this.webView.setWebViewClient(new BrowserPageClient(this));
        this.webView.setWebChromeClient(new BrowserChromeClient(this));
        this.webView.setSaveEnabled(true);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Lets page scripts open new windows without a user gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setEnableSmoothTransition(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.enableSmoothTransition();
        webSettings.setSaveFormData(true);
        webSettings.setSavePassword(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);
        this.webView.loadUrl("https://www.homepage.example");
    }
}
