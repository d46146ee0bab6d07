/*
 * Shows the settings screen that is defined in the preferences XML resource.
 */
package renz.javacodez.vpn.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import dev.scbuild.xvpnlite.R;

import unnamed.AppSignatureGuard;
import unnamed.BaseVpnActivity;

public class OpenVPNPrefs extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppSignatureGuard.verify(this, "com.aide.ui.fagmmmu");
        // The theme must be set before super.onCreate so the window uses it; both values come from
        // static fields on BaseVpnActivity.
        if (BaseVpnActivity.useCustomTheme) {
            setTheme(BaseVpnActivity.themeResId);
        }
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
