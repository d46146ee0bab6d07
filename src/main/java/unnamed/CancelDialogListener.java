/*
 * Dialog button listener that dismisses the dialog it was clicked in, whichever button triggered
 * it, and takes no other action.
 */
package unnamed;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
        private final MenuActionHandler menuHandler;

        CancelDialogListener(MenuActionHandler menuHandler) {
            this.menuHandler = menuHandler;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
