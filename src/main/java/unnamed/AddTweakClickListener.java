/*
 * Validates the add-tweak dialog and appends a new tweak entry to the servers JSON kept in
 * Servers.js in the app's files directory. Spinner position 0 builds a payload tweak (TunnelType
 * 0) with an optional proxy block in the Networks array; any other position builds an SNI tweak
 * (TunnelType 1) in SSLNetworks. After writing, it stores the entered values in preferences,
 * dismisses the dialog, reloads the profiles and selects the new entry in the network spinner. Any
 * exception during the save shows an error message instead.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class AddTweakClickListener implements View.OnClickListener {
        private final OpenVPNClient vpnClient;
        private final EditText tweakNameInput;
        private final Spinner tunnelTypeSpinner;
        private final EditText proxyHostInput;
        private final EditText proxyPortInput;
        private final Switch proxySwitch;
        private final CustomDialog dialog;

        public AddTweakClickListener(OpenVPNClient vpnClient, EditText tweakNameInput, Spinner tunnelTypeSpinner, EditText proxyHostInput, EditText proxyPortInput, Switch proxySwitch, CustomDialog dialog) {
            this.vpnClient = vpnClient;
            this.tweakNameInput = tweakNameInput;
            this.tunnelTypeSpinner = tunnelTypeSpinner;
            this.proxyHostInput = proxyHostInput;
            this.proxyPortInput = proxyPortInput;
            this.proxySwitch = proxySwitch;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            String tweakName = tweakNameInput.getText().toString();
            if (tweakName.isEmpty()) {
                vpnClient.showMessage("Tweak Name is empty");
            } else if (tunnelTypeSpinner.getSelectedItemPosition() == 0) {
                String payload = OpenVPNClient.getCustomTweakEdit(vpnClient).getText().toString();
                String proxyHost = proxyHostInput.getText().toString();
                String proxyPort = proxyPortInput.getText().toString();

                // All three fields are required even when the switch below would leave the proxy
                // out of the saved entry.
                if (payload.isEmpty() || proxyHost.isEmpty() || proxyPort.isEmpty()) {
                    vpnClient.showMessage("Pleass full fill the fields");
                } else {
                    JSONObject tweak = new JSONObject();
                    try {
                        tweak.put("Name", tweakName);
                        tweak.put("Payload", payload);
                        tweak.put("TunnelType", 0);
                        // The proxy block is written only while the switch is off; with it on, the
                        // tweak has no ProxySettings key, though host and port are still stored in
                        // preferences below.
                        if (!proxySwitch.isChecked()) {
                            JSONObject proxySettings = new JSONObject();
                            proxySettings.put("Squid", proxyHost);
                            proxySettings.put("Port", proxyPort);
                            tweak.put("ProxySettings", proxySettings);
                        }
                        // readServers supplies the current document, the entry is appended and the
                        // whole document is rewritten; a missing Networks array makes getJSONArray
                        // throw, so nothing is written and the catch reports it.
                        JSONObject servers = vpnClient.readServers();
                        servers.getJSONArray("Networks").put(tweak);
                        try (FileOutputStream fout = new FileOutputStream(new File(vpnClient.getFilesDir(), "Servers.js"))) {
                            // toString(2) pretty-prints with two-space indentation; getBytes uses
                            // the platform default charset.
                            fout.write(servers.toString(2).getBytes());
                            fout.flush();
                        }
                        vpnClient.showMessage("Added Tweal Successfully!");
                        // The three values are staged through separate getPrefsEditor calls and
                        // committed by the apply that follows.
                        OpenVPNClient.getPrefsEditor(vpnClient).putString("CustomTweakProxy", proxyHost);
                        OpenVPNClient.getPrefsEditor(vpnClient).putString("CustomTweakProxyPort", proxyPort);
                        OpenVPNClient.getPrefsEditor(vpnClient).putString("CustomTweakEdit", payload);
                        OpenVPNClient.getPrefsEditor(vpnClient).apply();
                        dialog.dismiss();
                        // Profiles are reloaded before the search below so that the new entry is
                        // present in vpnClient.profiles.
                        vpnClient.loadProfiles();

                        // Focus the added one
                        for (int i = 0; i < vpnClient.profiles.size(); i++) {
                            // Matching is by Name, and the loop does not stop early, so if several
                            // profiles share the name the last match stays selected.
                            JSONObject jsonObject = (JSONObject) vpnClient.profiles.get(i);
                            if (tweakName.equals(jsonObject.getString("Name"))) {
                                OpenVPNClient.getNetworkSpinner(vpnClient).setSelection(i);
                            }
                        }
                    } catch (Exception e) {
                        vpnClient.showMessage("Add Tweak Error: " + e.getMessage());
                    }
                }
            } else {
                // SSL Tweak
                String payload = OpenVPNClient.getCustomTweakEdit(vpnClient).getText().toString();
                // tweakName was already checked non-empty at the top, so here the SNI text is the
                // field that can fail.
                if (tweakName.isEmpty() || payload.isEmpty()) {
                    vpnClient.showMessage("Please full fill the fields");
                } else {
                    try {
                        JSONObject tweak = new JSONObject();
                        tweak.put("Name", tweakName);
                        // In this branch the shared payload field holds the SNI host rather than
                        // an HTTP payload.
                        tweak.put("SNIHost", payload);
                        tweak.put("TunnelType", 1);
                        JSONObject servers = vpnClient.readServers();
                        // SSL tweaks go to a separate SSLNetworks array, which must already exist
                        // in the document.
                        servers.getJSONArray("SSLNetworks").put(tweak);
                        try (FileOutputStream fout = new FileOutputStream(new File(vpnClient.getFilesDir(), "Servers.js"))) {
                            fout.write(servers.toString(2).getBytes());
                            fout.flush();
                        }
                        vpnClient.showMessage("Added Tweal Successfully!");
                        // Only the payload is saved here; the proxy preferences keep their earlier
                        // values.
                        OpenVPNClient.getPrefsEditor(vpnClient).putString("CustomTweakEdit", payload).apply();
                        dialog.dismiss();
                        vpnClient.loadProfiles();

                        // Focus the added one
                        for (int i = 0; i < vpnClient.profiles.size(); i++) {
                            JSONObject jsonObject = (JSONObject) vpnClient.profiles.get(i);
                            if (tweakName.equals(jsonObject.getString("Name"))) {
                                OpenVPNClient.getNetworkSpinner(vpnClient).setSelection(i);
                            }
                        }
                    } catch (Exception e) {
                        vpnClient.showMessage("Add Tweak Error: " + e.getMessage());
                    }
                }
            }
        }
    }
