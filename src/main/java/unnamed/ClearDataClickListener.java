/*
 * Wipes the app's user data when a dialog button is pressed, using the system call on newer
 * Android versions and a shell command on older ones.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class ClearDataClickListener implements DialogInterface.OnClickListener {

    private final OpenVPNClient vpnClient;

    public ClearDataClickListener(OpenVPNClient vpnClient) {
        this.vpnClient = vpnClient;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // KitKat (API 19) added ActivityManager.clearApplicationUserData; earlier releases
            // fall back to running pm clear on the package.
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                ((ActivityManager) vpnClient.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
            } else {
                String packageName = vpnClient.getApplicationContext().getPackageName();
                Runtime.getRuntime().exec("pm clear " + packageName);
            }
        } catch (Exception e) {
            // Exceptions from either path are caught and only printed.
            e.printStackTrace();
        }
    }
}
