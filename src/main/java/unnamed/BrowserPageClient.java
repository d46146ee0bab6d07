/*
 * Saves the URL of each page that finishes loading under the "url" key, through the browser
 * activity's preferences editor.
 */
package unnamed;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import renz.javacodez.vpn.activities.ActivityBrowser;

public class BrowserPageClient extends WebViewClient {

    private final ActivityBrowser activity;

    public BrowserPageClient(ActivityBrowser activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // apply() writes the preference in the background, so this callback does not block.
        ActivityBrowser.getPrefsEditor(activity).putString("url", url).apply();
        super.onPageFinished(view, url);
    }
}
