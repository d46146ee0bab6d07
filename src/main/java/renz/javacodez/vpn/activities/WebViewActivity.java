/*
 * Shows a fixed portal page in a WebView set up with scripting, pinch zoom without on-screen
 * buttons, single-column layout and plugins turned on.
 */
package renz.javacodez.vpn.activities;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dev.scbuild.xvpnlite.R;

import unnamed.AppSignatureGuard;
import unnamed.BaseActivity;

public class WebViewActivity extends BaseActivity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppSignatureGuard.verify(this, "com.aide.ui.fagmmmu");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        this.webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // SINGLE_COLUMN reflows the page content to fit the screen width.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setRenderPriority(WebSettings.RenderPriority.NORMAL);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside app, and the plain WebChromeClient adds no handling of its own.
        this.webView.setWebViewClient(new WebViewClient());
        this.webView.setWebChromeClient(new WebChromeClient());
        // WebView needs a scheme to load the page
        this.webView.loadUrl("https://www.portal.example");
    }
}
