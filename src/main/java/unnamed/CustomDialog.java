package unnamed;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's alert dialog; DialogBuilder fills it.
 */
public class CustomDialog extends AlertDialog {

    public CustomDialog(Context context) {
        super(context);
    }
}
