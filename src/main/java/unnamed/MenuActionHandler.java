/*
 * Maps menu item ids 0 to 4 to client actions: checking for updates, opening the custom tweak
 * dialog, opening the reset dialog, confirming exit, and confirming logout. The exit and logout
 * dialogs are built here and wired to listeners that reach the client through the static
 * getVpnClient accessor. Other item ids and dismissal do nothing.
 */
package unnamed;

import dev.scbuild.xvpnlite.R;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class MenuActionHandler implements MenuCallback {
    private final OpenVPNClient vpnClient;

    public MenuActionHandler(OpenVPNClient vpnClient) {
        this.vpnClient = vpnClient;
    }

    /**
     * Package-level accessor used by the listener classes that hold only this handler.
     */
    static OpenVPNClient getVpnClient(MenuActionHandler handler) {
        return handler.vpnClient;
    }

    @Override
    public void onMenuItemSelected(int itemId) {
        switch (itemId) {
            case 0:
                // The update flag is set before checkForUpdates is called.
                OpenVPNClient.setUpdateRequested(vpnClient, true);
                vpnClient.checkForUpdates();
                break;
            case 1:
                OpenVPNClient.showCustomTweakDialogFor(vpnClient);
                break;
            case 2:
                OpenVPNClient.showResetDialogFor(vpnClient);
                break;
            case 3:
                DialogBuilder exitDialog = new DialogBuilder(vpnClient);
                exitDialog.setCancelable(true);
                exitDialog.setMessage("Do you want to exit?");
                exitDialog.setNegativeButton("Cancel", new CancelDialogListener(this));
                // Exit sits on the neutral button, beside Cancel on the negative one.
                exitDialog.setNeutralButton("Exit", new ExitClickListener(this));
                exitDialog.show();
                break;
            case 4:
                DialogBuilder logoutDialog = new DialogBuilder(vpnClient);
                logoutDialog.setIcon(R.drawable.ic_app_icon);
                logoutDialog.setTitle("Logout User");
                logoutDialog.setMessage("Are you sure you want to logout?");
                logoutDialog.setPositiveButton("Yes", new LogoutClickListener(this));
                logoutDialog.setNegativeButton("No", null);
                logoutDialog.show();
                break;
        }
    }

    @Override
    public void onDismiss() {
    }
}
