/*
 * Turns the VPN service off through the inherited setServiceRunning(false) and then closes at
 * once, so starting it acts as a disconnect command.
 */
package renz.javacodez.vpn.activities;

import android.os.Bundle;
import android.util.Log;

import unnamed.AppSignatureGuard;
import unnamed.BaseVpnActivity;

public class OpenVPNDisconnect extends BaseVpnActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppSignatureGuard.verify(this, "com.aide.ui.fagmmmu");
        super.onCreate(savedInstanceState);
        Log.d("OpenVPNDisconnect", "disconnect");
        setServiceRunning(false);
        finish();
    }
}
