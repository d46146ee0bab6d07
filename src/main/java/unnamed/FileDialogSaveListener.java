/*
 * Joins the dialog's current directory and the typed name into a save path, returns it as
 * "RESULT_PATH" with RESULT_OK, and closes the dialog.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import renz.javacodez.vpn.activities.FileDialog;

public class FileDialogSaveListener implements View.OnClickListener {

    private final FileDialog dialog;

    public FileDialogSaveListener(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // An empty name is ignored. For example, directory /sdcard and name a.ovpn give
        // /sdcard/a.ovpn.
        if (FileDialog.getNameField(dialog).getText().length() > 0) {
            dialog.getIntent().putExtra("RESULT_PATH", FileDialog.getCurrentPath(dialog) + "/"
                    + FileDialog.getNameField(dialog).getText());
            dialog.setResult(Activity.RESULT_OK, dialog.getIntent());
            dialog.finish();
        }
    }

}
