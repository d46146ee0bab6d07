/*
 * Robolectric tests of the client's checks against a StubServer on localhost:443, which serves a
 * config file and a switch file from a temporary folder. Before each test the stub is built with
 * the keystore named by the stub.keystore system property and started; after each test it is
 * stopped and the host shut down. The tests cover a newer config being saved with a restart
 * scheduled, the same version reporting no update, licence replies, and a true switch file ending
 * the process.
 */
package renz.javacodez.vpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import dev.scbuild.xvpnlite.R;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import renz.javacodez.vpn.TestHost;
import renz.javacodez.vpn.stub.StubServer;
import unnamed.LicenseResponseHandler;
import unnamed.VpnSettings;

/** The update check, the licence check and the remote switch, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OutsideServersTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private StubServer server;
    private File config;
    private File switchFile;

    @Before
    public void startStub() throws Exception {
        config = dir.newFile("config.json");
        switchFile = dir.newFile("switch.txt");
        // The stub binds port 443 on localhost, so that port must be free. The stub serves the
        // current contents of these files, which lets a test rewrite them while it runs.
        server = new StubServer(new InetSocketAddress("localhost", 443),
                new File(System.getProperty("stub.keystore")), "changeit", config, switchFile);
        server.start();
    }

    @After
    public void stopStub() {
        server.stop();
        TestHost.shutDown();
    }

    private void serveConfig(String version) throws Exception {
        // The body is a minimal config with the given version and no servers, to be compared with
        // the version 7 that openClient saved.
        Files.write(config.toPath(), ("{\"Version\":\"" + version + "\",\"Servers\":[]}").getBytes());
    }

    @Test
    public void newConfigIsSavedAndTheAppRestarts() throws Exception {
        serveConfig("8");
        OpenVPNClient client = ClientScreenTest.openClient();
        // Version 8 is newer than the saved 7. The client stores it, finishes, and schedules an
        // alarm whose PendingIntent starts OpenVPNClient again.
        assertTrue(TestHost.waitFor(() -> VpnSettings.getInstance(client).getConfigVersion().equals("8")));
        assertTrue(client.isFinishing());
        AlarmManager alarms = (AlarmManager) client.getSystemService(Context.ALARM_SERVICE);
        assertEquals(OpenVPNClient.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void sameVersionSaysThereIsNoUpdate() throws Exception {
        serveConfig("7");
        OpenVPNClient client = ClientScreenTest.openClient();
        // With the same version on both sides, the update menu only shows a toast, and the client
        // stays open.
        shadowOf(client).clickMenuItem(R.id.menu_update);
        assertTrue(TestHost.waitFor(() -> "Already updated!".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(client.isFinishing());
    }

    @Test
    public void refusedLicenceLogsOut() throws Exception {
        // With credentials saved, the licence check runs at start. Its refusal clears the username
        // to "" and starts Login.
        TestHost.saveCredentials();
        OpenVPNClient client = ClientScreenTest.openClient();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(client);
        assertTrue(TestHost.waitFor(client::isFinishing));
        assertEquals("", prefs.getString(OpenVPNClient.KEY_USERNAME, null));
        assertEquals(Login.class.getName(), shadowOf(client).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void licenceRepliesShowDaysLeftOrLogOut() throws Exception {
        OpenVPNClient client = ClientScreenTest.openClient();
        Calendar in10 = Calendar.getInstance();
        in10.add(Calendar.DAY_OF_MONTH, 10);
        // Calendar.MONTH counts from 0, hence the +1, and the parts are not zero-padded. For
        // example, the expiry is noon ten days ahead, and the label shows "10 Days Left".
        String expiry = String.format("%d-%d-%d 12:00:00", in10.get(Calendar.YEAR), in10.get(Calendar.MONTH) + 1,
                in10.get(Calendar.DAY_OF_MONTH));
        new LicenseResponseHandler(client).handleResponse("{\"device_match\":\"true\",\"expiry\":\"" + expiry + "\"}");
        assertEquals("10 Days Left", ((TextView) client.findViewById(R.id.expire_date)).getText().toString());
        assertFalse(client.isFinishing());
        // The credentials are saved first, so the device mismatch reply has a password to clear.
        TestHost.saveCredentials();
        new LicenseResponseHandler(client).handleResponse("{\"device_match\":\"false\"}");
        assertTrue(client.isFinishing());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(client).getString("VPN_PASSWORD", null));
    }

    @Test
    public void switchFileReadingTrueEndsTheApp() throws Exception {
        // A switch file reading false lets the download complete into test.dat while the client
        // keeps running.
        Files.write(switchFile.toPath(), "false\n".getBytes());
        // Each download runs whole where it starts, so none is left to end the process after the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        OpenVPNClient client = ClientScreenTest.openClient();
        File saved = new File(client.getFilesDir(), "test.dat");
        assertTrue(TestHost.waitFor(saved::exists));
        TestHost.pump();
        assertFalse(client.isFinishing());

        Files.write(switchFile.toPath(), "true\n".getBytes());
        // This security manager catches System.exit: it records the status and throws, so the JVM
        // keeps running. Its empty checkPermission allows every other check, and the finally block
        // restores the previous manager.
        SecurityManager before = System.getSecurityManager();
        final int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // onResume starts another switch check. Each pump may reach the exit call, whose
            // SecurityException is swallowed, and the wait ends once status 0 has been recorded.
            client.onResume();
            TestHost.waitFor(() -> {
                try {
                    TestHost.pump();
                } catch (SecurityException exit) {
                    // System.exit was called
                }
                return exitStatus[0] == 0;
            });
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(0, exitStatus[0]);
    }
}
