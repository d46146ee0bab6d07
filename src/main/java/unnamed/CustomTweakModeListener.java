/*
 * Switches the custom tweak form between two modes when a spinner item is selected, and stores the
 * chosen position under "CustomTweakMode" in the client's preferences.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import dev.scbuild.xvpnlite.R;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class CustomTweakModeListener implements AdapterView.OnItemSelectedListener {

    private final OpenVPNClient client;
    private final ImageView icon;
    private final TextView label;
    private final View container;

    public CustomTweakModeListener(OpenVPNClient client, ImageView icon, TextView label, View container) {
        this.client = client;
        this.icon = icon;
        this.label = label;
        this.container = container;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Position 1 is SNI mode: the icon and the extra container are hidden, and the field is
        // relabelled and hinted for a host name.
        if (pos == 1) {
            icon.setVisibility(View.GONE);
            label.setText("SNI Host");
            OpenVPNClient.getCustomTweakEdit(client).setHint("Ex: m.google.com");
            container.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            label.setText("Payload");
            OpenVPNClient.getCustomTweakEdit(client).setHint(client.getString(R.string.payload_hint));
            container.setVisibility(View.VISIBLE);
        }
        // The position is saved on every selection, even when it matches the stored value.
        OpenVPNClient.getPrefsEditor(client).putInt("CustomTweakMode", pos).apply();
    }

    /**
     * Leaves the form and the stored mode unchanged when the selection is cleared.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
