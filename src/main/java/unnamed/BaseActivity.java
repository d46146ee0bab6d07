package unnamed;

import android.app.ActionBar;
import android.app.Activity;

/**
 * The app's plain activity base.
 */
public abstract class BaseActivity extends Activity {
    public ActionBar getTitleBar() {
        return getActionBar();
    }
}
