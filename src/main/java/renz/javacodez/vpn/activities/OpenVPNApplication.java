/*
 * Stores the application context in a static field at startup so getStringResource can look up
 * strings without a Context.
 */
package renz.javacodez.vpn.activities;

import android.app.Application;
import android.content.Context;

import unnamed.AppSignatureGuard;

public class OpenVPNApplication extends Application {
    public static Context appContext;

    /**
     * Works only after onCreate has set appContext.
     */
    public static String getStringResource(int resId) {
        return appContext.getString(resId);
    }

    @Override
    public void onCreate() {
        AppSignatureGuard.verify(this, "com.aide.ui.fagmmmu");
        super.onCreate();
        appContext = getApplicationContext();
    }
}
