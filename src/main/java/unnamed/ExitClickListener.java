/*
 * Dialog click listener that finishes the activity MenuActionHandler.getVpnClient returns for the
 * stored handler, whatever button was clicked.
 */
package unnamed;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {

    private final MenuActionHandler menuHandler;

    ExitClickListener(MenuActionHandler menuHandler) {
        this.menuHandler = menuHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MenuActionHandler.getVpnClient(menuHandler).finish();
    }
}
