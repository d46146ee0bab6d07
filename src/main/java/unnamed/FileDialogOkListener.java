/*
 * Returns the selected file's path to the caller in the "RESULT_PATH" extra, then finishes the
 * dialog with RESULT_OK.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import renz.javacodez.vpn.activities.FileDialog;

public class FileDialogOkListener implements View.OnClickListener {

    private final FileDialog dialog;

    public FileDialogOkListener(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // When no file is selected, the click does nothing and the dialog stays open.
        if (FileDialog.getSelectedFile(dialog) != null) {
            dialog.getIntent().putExtra("RESULT_PATH", FileDialog.getSelectedFile(dialog).getPath());
            dialog.setResult(Activity.RESULT_OK, dialog.getIntent());
            dialog.finish();
        }
    }

}
