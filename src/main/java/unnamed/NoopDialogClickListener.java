/*
 * Dialog click handler with an empty body, for a button that needs a listener but no extra action.
 */
package unnamed;

import android.content.DialogInterface;

import renz.javacodez.vpn.activities.FileDialog;

public class NoopDialogClickListener implements DialogInterface.OnClickListener {

    private final FileDialog dialog;

    public NoopDialogClickListener(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
