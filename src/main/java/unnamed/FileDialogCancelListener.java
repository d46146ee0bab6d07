/*
 * Closes the file dialog activity with RESULT_CANCELED and hands back its own launching intent as
 * the result data.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import renz.javacodez.vpn.activities.FileDialog;

public class FileDialogCancelListener implements View.OnClickListener {

    private final FileDialog dialog;

    public FileDialogCancelListener(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.setResult(Activity.RESULT_CANCELED, dialog.getIntent());
        dialog.finish();
    }

}
