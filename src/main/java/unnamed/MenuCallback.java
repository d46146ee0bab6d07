/*
 * Told which menu item index was chosen, or that the menu closed.
 */
package unnamed;

public interface MenuCallback {

    void onMenuItemSelected(int index);

    void onDismiss();
}
