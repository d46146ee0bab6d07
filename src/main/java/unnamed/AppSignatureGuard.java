/*
 * Checks whether a package with the given name is installed and throws a SecurityException if it
 * is. Callers continue normally only when the package is absent.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppSignatureGuard {

    /**
     * Throws a SecurityException when the named package is installed.
     */
    public static void verify(Context context, String pkg) {
        try {
            // Only existence is checked, with no flags.
            context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Not found means absent, so the method returns normally.
            return;
        }
        throw new SecurityException("Package not allowed: " + pkg);
    }
}
