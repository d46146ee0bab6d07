/*
 * Clears the file dialog's input through its static helper, then empties the name field and gives
 * it focus for new typing.
 */
package unnamed;

import android.view.View;

import renz.javacodez.vpn.activities.FileDialog;

public class FileDialogClearListener implements View.OnClickListener {

    private final FileDialog dialog;

    public FileDialogClearListener(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        FileDialog.clearInput(dialog, v);
        FileDialog.getNameField(dialog).setText("");
        FileDialog.getNameField(dialog).requestFocus();
    }

}
