/*
 * Logs the user out on a dialog click: blanks the stored username and password, opens the login
 * screen and finishes the client reached through the menu handler.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import renz.javacodez.vpn.activities.Login;
import renz.javacodez.vpn.activities.OpenVPNClient;

class LogoutClickListener implements DialogInterface.OnClickListener {
        private final MenuActionHandler menuHandler;

        LogoutClickListener(MenuActionHandler menuHandler) {
            this.menuHandler = menuHandler;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            OpenVPNClient.getSharedPrefs(MenuActionHandler.getVpnClient(menuHandler)).edit().putString("VPN_USERNAME", "").apply();
            OpenVPNClient.getSharedPrefs(MenuActionHandler.getVpnClient(menuHandler)).edit().putString("VPN_PASSWORD", "").apply();
            // The login screen is started from the client before finish is called on it.
            OpenVPNClient client = MenuActionHandler.getVpnClient(menuHandler);
            client.startActivity(new Intent(client, Login.class));
            MenuActionHandler.getVpnClient(menuHandler).finish();
        }
    }
