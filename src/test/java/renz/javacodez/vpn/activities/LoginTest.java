/*
 * Robolectric tests of the Login screen. They check that the manifest's launcher is Login, that
 * logging in stores the credentials under OpenVPNClient's preference keys and starts the client,
 * that an empty field only shows a toast, and that saved credentials lead straight to the client.
 * Unlike the other activity tests, this class builds activities directly with Robolectric and has
 * no TestHost teardown.
 */
package renz.javacodez.vpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dev.scbuild.xvpnlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * This is a depth-first walk over the view tree, adding the text of each TextView (which
     * includes buttons and edit fields) on its own line. isShown is false when the view or any of
     * its ancestors is hidden, so text the user cannot see is left out.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The start: the manifest's application, then its launcher; prints what the first screen shows. */
    @Test
    public void startsTheLauncherFromTheManifest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof OpenVPNApplication);
        // The launcher is read from the manifest, and its class is loaded by name. This way the
        // test follows whatever the manifest declares and only afterwards asserts that it is
        // Login.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
        StringBuilder screen = new StringBuilder();
        collectTexts(first.getWindow().getDecorView(), screen);
        // The screen's text is printed before the assertions, so it appears in the output even
        // when an assertion fails.
        System.out.println("First screen (" + launcher.getSimpleName() + "):\n" + screen);
        assertEquals(Login.class, launcher);
        assertTrue(screen.toString().contains("New user? Register"));
    }

    @Test
    public void loginSavesCredentialsAndOpensTheClient() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        assertEquals("alice", prefs.getString(OpenVPNClient.KEY_USERNAME, ""));
        assertEquals("secret", prefs.getString(OpenVPNClient.KEY_PASSWORD, ""));
        assertEquals(OpenVPNClient.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldGivesToastAndOpensNothing() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("alice");
        // Only the email field is filled; the password stays empty.
        login.findViewById(R.id.login_button).performClick();
        assertEquals("Username/Password must be not empty!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing()); // the screen stays for another try
    }

    @Test
    public void savedCredentialsSkipToTheClientAndRegisterOpensThePortal() {
        // commit writes synchronously, so the credentials are stored before the activity is
        // created. The keys are written as literals, not through the OpenVPNClient constants.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("VPN_USERNAME", "alice").putString("VPN_PASSWORD", "secret").commit();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // With stored credentials, setup alone starts the client; no button is clicked.
        assertEquals(OpenVPNClient.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The register link opens the portal through a VIEW intent, that is, in an external
        // browser rather than in one of the app's own screens.
        login.findViewById(R.id.new_user_text).performClick();
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://portal.example", view.getDataString());
    }
}
