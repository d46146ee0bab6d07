/*
 * On click, creates a new ClientTask for the client, attaches the client to it and starts it, so
 * each click starts a separate task.
 */
package unnamed;

import android.view.View;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class StartClientTaskListener implements View.OnClickListener {

    private final OpenVPNClient client;

    public StartClientTaskListener(OpenVPNClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View view) {
        ClientTask task = new ClientTask(client);
        task.attachClient(client);
        task.start();
    }

}
