/*
 * Passes WebView loading progress to the browser activity's progress bar, and passes each received
 * page title to its title bar.
 */
package unnamed;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import renz.javacodez.vpn.activities.ActivityBrowser;

public class BrowserChromeClient extends WebChromeClient {

    private final ActivityBrowser activity;

    public BrowserChromeClient(ActivityBrowser activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView wv, int val) {
        // A finished load (100) resets the bar to 0 rather than leaving it full; every other value
        // is shown as given.
        if (val == 100)
            ActivityBrowser.getProgressBar(activity).setProgress(0);
        else
            ActivityBrowser.getProgressBar(activity).setProgress(val);
        super.onProgressChanged(wv, val);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        activity.getTitleBar().setTitle(title);
        super.onReceivedTitle(view, title);
    }

}
