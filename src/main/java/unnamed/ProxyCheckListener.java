package unnamed;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.json.JSONObject;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class ProxyCheckListener implements CompoundButton.OnCheckedChangeListener {

    private final OpenVPNClient client;
    private final View proxyPanel;
    private final EditText hostField, portField;

    public ProxyCheckListener(OpenVPNClient client, View proxyPanel, EditText hostField, EditText portField) {
        this.client = client;
        this.proxyPanel = proxyPanel;
        this.hostField = hostField;
        this.portField = portField;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The proxy panel is hidden while checked and shown while unchecked.
        if (buttonView.isChecked()) {
            proxyPanel.setVisibility(View.GONE);
        } else {
            proxyPanel.setVisibility(View.VISIBLE);
        }
        // Checking fills the host from the selected server's "ServerIPHost" and the port with
        // 8080, while unchecking clears both. Any exception (no server selected, or one without
        // "ServerIPHost") is shown and skips the "UseDefProxy" write.
        try {
            JSONObject selected = OpenVPNClient.findSelectedServerFor(client);
            if (isChecked) {
                hostField.setText(selected.getString("ServerIPHost"));
                portField.setText(String.valueOf(8080));
            } else {
                hostField.setText("");
                portField.setText("");
            }
            OpenVPNClient.getPrefsEditor(client).putBoolean("UseDefProxy", buttonView.isChecked()).apply();
        } catch (Exception e) {
            client.showMessage("Default Proxy Error: " + e.getMessage());
        }
    }

}
