/*
 * Dialog click handler that clears all of the app's user data, whichever button was pressed.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class ClearAppDataListener implements DialogInterface.OnClickListener {

    private final OpenVPNClient client;

    public ClearAppDataListener(OpenVPNClient client) {
        this.client = client;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // From API 19 (KitKat) the ActivityManager call is used; older releases fall back to
            // running the pm clear shell command for this package.
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                ((ActivityManager) client.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
            } else {
                String packagename = client.getApplicationContext().getPackageName();
                Runtime.getRuntime().exec("pm clear " + packagename);
            }
        } catch (Exception e) {
            // Any exception is only printed to the stack trace, and the user sees no error.
            e.printStackTrace();
        }
    }

}
