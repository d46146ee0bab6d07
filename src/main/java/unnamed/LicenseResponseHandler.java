/*
 * Parses a JSON reply about the user's device and account and acts on its device_match field.
 * "none" and "false" both report failure, blank the stored username and password, open the login
 * screen and finish the client; any other value passes the expiry string to onExpireDate. Raw
 * responses arrive through onResponse, which casts them to String.
 */
package unnamed;

import android.content.Intent;

import org.json.JSONObject;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class LicenseResponseHandler implements ResponseCallback {
        private final OpenVPNClient vpnClient;

        public LicenseResponseHandler(OpenVPNClient vpnClient) {
            this.vpnClient = vpnClient;
        }

        @Override
        public void onResponse(Object input) {
            handleResponse((String) input);
        }

        @Override
        public void handleResponse(String response) {
            try {
                JSONObject json = new JSONObject(response);
                // getString throws when device_match is missing, and the outer catch swallows
                // that, so a malformed reply changes nothing.
                if (json.getString("device_match").equals("none")) {
                    vpnClient.onConnectFailed("Authentication Failed");
                    vpnClient.showMessage("User doesn't exist. Please check user/pass");
                    // Credentials are overwritten with empty strings rather than removed, so later
                    // reads see empty values.
                    OpenVPNClient.getSharedPrefs(vpnClient).edit().putString("VPN_USERNAME", "").apply();
                    OpenVPNClient.getSharedPrefs(vpnClient).edit().putString("VPN_PASSWORD", "").apply();
                    OpenVPNClient client = vpnClient;
                    OpenVPNClient context = vpnClient;
                    Class loginClass;
                    try {
                        // The class is looked up by name at run time; a missing class becomes
                        // NoClassDefFoundError, an Error that escapes the catch (Exception) below.
                        loginClass = Class.forName("renz.javacodez.vpn.activities.Login");
                    } catch (ClassNotFoundException exception) {
                        String message = exception.getMessage();
                        throw new NoClassDefFoundError(message);
                    }
                    client.startActivity(new Intent(context, loginClass));
                    vpnClient.finish();
                } else if (json.getString("device_match").equals("false")) {
                    vpnClient.onAuthFailed("This pin is use in another device");
                    vpnClient.showMessage("This pin is use in another device");
                    OpenVPNClient.getSharedPrefs(vpnClient).edit().putString("VPN_USERNAME", "").apply();
                    OpenVPNClient.getSharedPrefs(vpnClient).edit().putString("VPN_PASSWORD", "").apply();
                    OpenVPNClient client = vpnClient;
                    OpenVPNClient context = vpnClient;
                    Class loginClass;
                    try {
                        loginClass = Class.forName("renz.javacodez.vpn.activities.Login");
                    } catch (ClassNotFoundException exception) {
                        String message = exception.getMessage();
                        throw new NoClassDefFoundError(message);
                    }
                    client.startActivity(new Intent(context, loginClass));
                    vpnClient.finish();
                } else {
                    // Reached for any other device_match value, "true" included; a missing expiry
                    // key throws and is ignored.
                    String expire = json.getString("expiry");
                    vpnClient.onExpireDate(expire);
                }
            } catch (Exception e) {
            }
        }
    }
