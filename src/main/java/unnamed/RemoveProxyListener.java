/*
 * Deletes one proxy entry by key when the dialog's positive button is pressed, then saves the list
 * and refreshes the client's proxy display.
 */
package unnamed;

import android.content.DialogInterface;

import net.openvpn.openvpn.ProxyList;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class RemoveProxyListener implements DialogInterface.OnClickListener {

    private final OpenVPNClient vpnClient;
    private final ProxyList proxyList;
    private final String proxyKey;

    public RemoveProxyListener(OpenVPNClient vpnClient, ProxyList proxyList, String proxyKey) {
        this.vpnClient = vpnClient;
        this.proxyList = proxyList;
        this.proxyKey = proxyKey;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // With no list the click returns without changes; other buttons fall through the
                // switch and also do nothing.
                if (proxyList != null) {
                    proxyList.remove(proxyKey);
                    proxyList.save();
                    vpnClient.refreshProxyList(false);
                    break;
                } else {
                    return;
                }
        }
    }
}
