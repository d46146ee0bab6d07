/*
 * Robolectric tests of the client screen's menus and dialogs, each opening a fresh OpenVPNClient
 * through ClientScreenTest.openClient. The helpers read and press the latest dialog, and they
 * reopen the flip menu before every item lookup. tearDown restores the default uncaught exception
 * handler and shuts down TestHost's services, so no test inherits them from another.
 */
package renz.javacodez.vpn.activities;

import static android.app.AlertDialog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.TextView;

import dev.scbuild.xvpnlite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import renz.javacodez.vpn.TestHost;
import unnamed.FlipMenuBuilder;

/** The flip menu, the options menu, the back key, the stats panel, the crash screen and the title warning. */
@RunWith(RobolectricTestRunner.class)
public class ClientMenuTest {
    private OpenVPNClient client;
    /**
     * Captured when the test object is built, before openClient runs, so tearDown puts back the
     * handler that was in place before any client code ran.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
        TestHost.shutDown();
    }

    /**
     * String.valueOf turns a missing title into the text null rather than throwing.
     */
    private static String title() {
        return String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    /**
     * Idling the main looper after the click runs the work the click posted, so the caller can
     * check its effects. The dialog is returned so that its showing state can still be checked
     * after it closed.
     */
    private static AlertDialog press(int which) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /**
     * Clicking the top-right button opens the menu afresh on each call; the overlay's first child
     * is the column of items, and i picks one of them.
     */
    private View flipItem(int i) {
        client.findViewById(R.id.btn_right_top).performClick();
        ViewGroup overlay = client.findViewById(android.R.id.content).findViewWithTag(FlipMenuBuilder.OVERLAY_TAG);
        return ((ViewGroup) overlay.getChildAt(0)).getChildAt(i);
    }

    /**
     * Reads the flag that Robolectric's activity manager shadow sets when the app clears its user
     * data.
     */
    private boolean dataCleared() {
        return shadowOf(client.getSystemService(ActivityManager.class)).isApplicationUserDataCleared();
    }

    @Test
    public void titleWarningShowsAtStartAndOkDismissesIt() throws Exception {
        client = ClientScreenTest.openClient();
        assertEquals("Warning!", title());
        assertFalse(press(BUTTON_POSITIVE).isShowing());
        assertFalse(client.isFinishing());
    }

    @Test
    public void flipMenuUpdatesOpensDialogsAndExits() throws Exception {
        client = ClientScreenTest.openClient();
        // Item titles are the second child of each item; the expected five fix their order, which
        // the later indexes 1 to 4 rely on.
        ViewGroup column = (ViewGroup) flipItem(0).getParent();
        String titles = "";
        for (int i = 0; i < column.getChildCount(); i++) {
            titles += ((TextView) ((ViewGroup) column.getChildAt(i)).getChildAt(1)).getText() + ";";
        }
        assertEquals("Update;Custom;Clear data;Exit;Logout;", titles);
        column.getChildAt(0).performClick();
        TestHost.pump(); // the update request fails quietly
        // Choosing an item closes the overlay, so the next flipItem call has to open it again.
        assertNull(client.findViewById(android.R.id.content).findViewWithTag(FlipMenuBuilder.OVERLAY_TAG));

        flipItem(1).performClick();
        assertEquals("Custom Tweak", title());
        flipItem(2).performClick();
        assertEquals("Clear Setting/data", title());
        press(BUTTON_POSITIVE);
        assertTrue(dataCleared());
        flipItem(3).performClick();
        // The exit dialog finishes the activity through its neutral button.
        press(BUTTON_NEUTRAL);
        assertTrue(client.isFinishing());
    }

    @Test
    public void flipMenuLogoutForgetsTheUserAndOpensLogin() throws Exception {
        client = ClientScreenTest.openClient();
        TestHost.saveCredentials();
        flipItem(4).performClick();
        assertEquals("Logout User", title());
        press(BUTTON_POSITIVE);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(client);
        // Logout stores empty strings rather than removing the keys: removed keys would read as
        // null and join to nullnull, while the saved values would join to alicesecret.
        assertEquals("", p.getString(OpenVPNClient.KEY_USERNAME, null) + p.getString(OpenVPNClient.KEY_PASSWORD, null));
        assertEquals(Login.class.getName(), shadowOf(client).getNextStartedActivity().getComponent().getClassName());
        assertTrue(client.isFinishing());
    }

    @Test
    public void optionsMenuUpdatesOpensTweakAndClearsData() throws Exception {
        client = ClientScreenTest.openClient();
        shadowOf(client).clickMenuItem(R.id.menu_update);
        // From the options menu the clear data dialog is titled Clear Data, unlike the flip menu's
        // Clear Setting/data.
        assertEquals("Checking Updates", ShadowToast.getTextOfLatestToast());
        shadowOf(client).clickMenuItem(R.id.menu_custom_tweak);
        assertEquals("Custom Tweak", title());
        shadowOf(client).clickMenuItem(R.id.menu_clear_data);
        assertEquals("Clear Data", title());
        // The negative button closes the dialog and leaves the data in place.
        assertFalse(press(BUTTON_NEGATIVE).isShowing());
        assertFalse(dataCleared());
        shadowOf(client).clickMenuItem(R.id.menu_clear_data);
        press(BUTTON_POSITIVE);
        assertTrue(dataCleared());
    }

    @Test
    public void backKeyAsksBeforeExiting() throws Exception {
        client = ClientScreenTest.openClient();
        client.onBackPressed();
        // Declining closes the dialog and keeps the activity; a second back press then exits
        // through the neutral button.
        assertFalse(press(BUTTON_NEGATIVE).isShowing());
        assertFalse(client.isFinishing());
        client.onBackPressed();
        press(BUTTON_NEUTRAL);
        assertTrue(client.isFinishing());
    }

    @Test
    public void tapTogglesTheStatsPanel() throws Exception {
        client = ClientScreenTest.openClient();
        View box = client.findViewById(R.id.conn_details_boxed);
        View group = client.findViewById(R.id.stats_expansion_group);
        TextView label = client.findViewById(R.id.details_more_less);
        assertEquals(View.GONE, group.getVisibility());
        assertEquals("Touch for more", label.getText().toString());
        // Each tap flips the panel: the first shows it with Touch for less, the second hides it
        // again with Touch for more.
        for (int expected : new int[]{View.VISIBLE, View.GONE}) {
            // A down at 0 ms and an up at 9 ms at the same point make a short tap.
            box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            box.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 1, 1, 0));
            assertEquals(expected, group.getVisibility());
            assertEquals(expected == View.GONE ? "Touch for more" : "Touch for less", label.getText().toString());
        }
    }

    @Test
    public void crashShowsTheTraceScreen() throws Exception {
        client = ClientScreenTest.openClient();
        // The handler is called directly on the test thread, so no real thread dies.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        // The handler must kill the process and start ExceptionActivity with the trace in the
        // error extra, beginning with the exception's toString.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent intent = shadowOf(client).getNextStartedActivity();
        assertEquals(ExceptionActivity.class.getName(), intent.getComponent().getClassName());
        String trace = intent.getStringExtra("error");
        assertTrue(trace, trace.startsWith("java.lang.RuntimeException: boom"));

        ExceptionActivity crash = Robolectric.buildActivity(ExceptionActivity.class, intent).setup().get();
        // The crash screen shows the trace in the first view of the first child of its content
        // column.
        ViewGroup column = (ViewGroup) ((ViewGroup) crash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(trace, ((TextView) ((ViewGroup) column.getChildAt(0)).getChildAt(0)).getText().toString());
    }
}
