/*
 * Robolectric tests of the client's context menus and side screens. The helpers work the way the
 * UI does: pick selects a row, tap opens a view's context menu and taps an item, answer fills the
 * latest dialog, importBy grants the permission an import asks for, and open launches the screen a
 * menu item starts. Most tests begin with ClientScreenTest.openClient, so its Alpha and Zulu
 * Server profiles are there, and tearDown shuts the host down.
 */
package renz.javacodez.vpn.activities;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.preference.*;
import android.security.KeyChain;
import android.view.*;
import android.webkit.*;
import android.widget.*;
import dev.scbuild.xvpnlite.R;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import renz.javacodez.vpn.TestHost;
import renz.javacodez.vpn.service.OpenVPNService;

/** The profile menu and autostart, import, the proxy menu, the web, browser and settings screens, the log screen and the guard. */
@RunWith(RobolectricTestRunner.class)
public class MenusAndScreensTest {
    /**
     * This is the intent extra that names the profile to start. Pinned shortcuts carry it, and the
     * autostart test sets it directly.
     */
    static final String AUTOSTART = "net.openvpn.openvpn.AUTOSTART_PROFILE_NAME";

    @After
    public void tearDown() {
        TestHost.shutDown();
    }

    /**
     * These are the test application's default preferences, the same store the screens read and
     * write.
     */
    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TestHost.app());
    }

    /**
     * The path is returned as a string so it can be passed as a RESULT_PATH extra. An existing
     * file with the same name is overwritten.
     */
    String write(File dir, String name, String text) throws Exception {
        return Files.write(new File(dir, name).toPath(), text.getBytes()).toString();
    }

    /**
     * Every row equal to the text is both selected and clicked, so both selection and click
     * listeners see the choice. One pump follows, after the whole loop. The same helper serves
     * spinners and list views.
     */
    void pick(AdapterView<?> rows, String text) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i).equals(text)) {
                rows.setSelection(i);
                rows.performItemClick(null, i, i);
            }
        }
        TestHost.pump();
    }

    /** Opens the view's context menu as Android shows it, taps the item. */
    MenuItem tap(Activity a, int view, int item) {
        // Robolectric shows the context menu as an alert dialog list. The loop has no upper bound,
        // so an item id that is not in the menu runs off the end of the list and throws.
        a.openContextMenu(a.findViewById(view));
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        int i = 0;
        while (((MenuItem) menu.getItemAtPosition(i)).getItemId() != item) {
            i++;
        }
        menu.performItemClick(null, i, i);
        TestHost.pump();
        // The tapped MenuItem is returned so callers can check whether it was enabled.
        return (MenuItem) menu.getItemAtPosition(i);
    }

    /** Types into the dialog's field, presses OK; returns what the field held. */
    String answer(int field, String text) {
        // The field's text from before typing is returned, which lets callers check what the
        // dialog filled in.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = dialog.findViewById(field);
        String was = edit.getText().toString();
        edit.setText(text);
        dialog.getButton(BUTTON_POSITIVE).performClick();
        TestHost.pump();
        return was;
    }

    /** Taps the client's menu item and, as the user, grants the storage access it asks for; returns the chooser. */
    ShadowActivity.IntentForResult importBy(OpenVPNClient c, int item) {
        // The menu click asks for a permission through an activity-for-result request. That
        // request is answered with the same permission names and a single result of 0, which is
        // PackageManager.PERMISSION_GRANTED. The import's own chooser request comes next.
        shadowOf(c).clickMenuItem(item);
        String[] asked = shadowOf(c).getLastRequestedPermission().requestedPermissions;
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{0}));
        return shadowOf(c).getNextStartedActivityForResult();
    }

    /** Taps the client's menu item and starts the screen it opens. */
    <T extends Activity> T open(OpenVPNClient c, int item, Class<T> screen) {
        shadowOf(c).clickMenuItem(item);
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    String saved() {
        return prefs().getString("proxy_list", "");
    }

    String profiles(OpenVPNClient c) {
        // The profile names are joined by commas in list order, and that order is what the
        // assertions compare.
        return String.join(",", c.getProfileList().getProfileNames());
    }

    @Test
    public void bundledProfileMenuPinsAShortcutAndForgetsPasswords() throws Exception {
        // Saved passwords exist for both bundled profiles, so the test can show that forgetting
        // the credentials removes only the selected profile's key.
        prefs().edit().putString("auth.Alpha", "a").putString("auth.Zulu Server", "z").commit();
        var c = ClientScreenTest.openClient();
        pick(c.findViewById(R.id.profile), "Alpha");
        tap(c, R.id.profile, R.string.profile_context_menu_create_shortcut);
        // The shortcut dialog comes prefilled with the profile name, and the typed label Work
        // replaces it.
        assertEquals("Alpha", answer(R.id.shortcut_name, "Work"));
        var shortcut = c.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("Work", shortcut.getShortLabel().toString());
        assertEquals("Alpha", shortcut.getIntent().getStringExtra(AUTOSTART));

        // Profiles from the bundled config cannot be deleted or renamed: the context menu shows
        // those items, but disabled.
        assertFalse(tap(c, R.id.profile, R.string.profile_context_menu_delete).isEnabled());
        assertFalse(tap(c, R.id.profile, R.string.profile_context_menu_rename).isEnabled());
        tap(c, R.id.profile, R.string.profile_context_forget_creds);
        assertFalse(prefs().contains("auth.Alpha"));
        assertTrue(prefs().contains("auth.Zulu Server"));
    }

    @Test
    public void autostartConnectsThatProfileOrNamesAnUnknownOne() throws Exception {
        // Alpha connected before, so its login is saved; the auto-selected server's is not.
        prefs().edit().putString("Alpha.username", "u").putBoolean("Alpha.auth_password_save", true)
                .putString("auth.Alpha", "pw").commit();
        // The shortcut intent is copied for the Alpha run, so the extra added later for the
        // unknown profile doesn't change the first launch.
        Intent shortcut = new Intent(TestHost.app(), OpenVPNClient.class);
        ClientScreenTest.openClient();
        var alpha = Robolectric.buildActivity(OpenVPNClient.class, new Intent(shortcut).putExtra(AUTOSTART, "Alpha"))
                .setup().get();
        assertTrue(TestHost.waitFor(() -> shadowOf(alpha).peekNextStartedActivityForResult() != null));
        var asked = shadowOf(alpha).getNextStartedActivityForResult();
        // Autostart first asks for a result with request code 1; answering OK lets it go on and
        // connect Alpha.
        assertEquals(1, asked.requestCode);
        shadowOf(alpha).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(TestHost.waitFor(() -> alpha.getCurrentProfile() != null));
        assertEquals("Alpha", alpha.getCurrentProfile().getName());

        Robolectric.buildActivity(OpenVPNClient.class, shortcut.putExtra(AUTOSTART, "Nope")).setup();
        TestHost.pump();
        var dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // An unknown profile name gives a dialog titled "Profile not found", whose message is the
        // name.
        assertEquals("Profile not found Nope", dialog.getTitle() + " " + dialog.getMessage());
    }

    @Test
    public void importsThenRenamesAndDeletesTheProfile() throws Exception {
        ClientScreenTest.openClient(); // then a client whose lifecycle the test drives
        // The controller is kept so the test can pause, stop, restart and resume the client around
        // the file chooser, as happens when that screen covers it.
        var client = Robolectric.buildActivity(OpenVPNClient.class).setup();
        OpenVPNClient c = client.get();
        TestHost.pump();
        File sd = c.getCacheDir();
        write(sd, "x.ovpn", "remote a.example 1194\nremote b.example 1195");
        var chooser = importBy(c, R.id.menu_import_profile);
        // Request code 2 is the profile import, and the direct onActivityResult call further down
        // reuses it.
        assertEquals(2, chooser.requestCode);
        client.pause().stop();
        // The chooser starts in the cache directory, where x.ovpn was just written.
        Activity files = Robolectric.buildActivity(FileDialog.class, chooser.intent.putExtra("START_PATH", sd.getPath()))
                .setup().get();
        pick(files.findViewById(R.id.fd_list), "x.ovpn");
        files.findViewById(R.id.fd_ok).performClick();
        // The result is delivered between restart and resume, the same order the client meets when
        // returning from the chooser.
        client.restart();
        shadowOf(c).receiveResult(chooser.intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        client.resume();
        TestHost.pump();
        assertEquals("Import Success!", ShadowToast.getTextOfLatestToast());
        // The imported profile is named after its file without .ovpn, and it is sorted in with the
        // bundled profiles.
        assertEquals("Alpha,Zulu Server,x", profiles(c));

        // Its two remotes are its servers: the chosen one is the one the engine contacts.
        pick(c.findViewById(R.id.profile), "x");
        // The server spinner is shown only for a profile with several remotes, and it lists them
        // in file order.
        Spinner server = c.findViewById(R.id.server);
        assertTrue(server.isShown());
        assertEquals("a.example", server.getItemAtPosition(0));
        pick(server, "b.example");
        c.findViewById(R.id.connect).performClick();
        assertTrue(TestHost.waitFor(() -> shadowOf(c).peekNextStartedActivityForResult() != null));
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(c).getNextStartedActivityForResult(); // the first client, open too, asked as well
        // The log line shows that the engine contacted the second remote, using its own port 1195.
        assertTrue(TestHost.waitFor(() -> OpenVPNService.getLogLines().contains("Contacting b.example:1195 via TCP")));
        pick(c.findViewById(R.id.profile), "Alpha");
        assertFalse(server.isShown());

        pick(c.findViewById(R.id.profile), "x");
        tap(c, R.id.profile, R.string.profile_context_menu_rename);
        // Renaming to the name of an existing profile is refused with a toast. Renaming to Home
        // succeeds, and the list is sorted again.
        assertEquals("x", answer(R.id.rename_profile_name, "Alpha"));
        assertEquals("Cannot rename x", ShadowToast.getTextOfLatestToast());
        tap(c, R.id.profile, R.string.profile_context_menu_rename);
        answer(R.id.rename_profile_name, "Home");
        assertEquals("Alpha,Home,Zulu Server", profiles(c));
        pick(c.findViewById(R.id.profile), "Home");
        tap(c, R.id.profile, R.string.profile_context_menu_delete);
        assertEquals("Alpha,Zulu Server", profiles(c));

        // Here the import result is delivered directly with request code 2 and -1, which is
        // Activity.RESULT_OK. A profile without a remote line is rejected.
        c.onActivityResult(2, -1, new Intent().putExtra("RESULT_PATH", write(sd, "a.ovpn", "dev tun")));
        assertEquals("Import Profile Error: profile has no remote", ShadowToast.getTextOfLatestToast());
        // The PKCS#12 file's bytes are passed unchanged to the system credential installer through
        // KeyChain.EXTRA_PKCS12.
        shadowOf(c).receiveResult(importBy(c, R.id.menu_import_pkcs12).intent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_PATH", write(sd, "me.p12", "P12")));
        Intent install = shadowOf(c).getNextStartedActivity();
        assertEquals("android.credentials.INSTALL", install.getAction());
        assertArrayEquals("P12".getBytes(), install.getByteArrayExtra(KeyChain.EXTRA_PKCS12));
    }

    @Test
    public void proxyIsChosenForgottenAndDeleted() throws Exception {
        // The stored proxy list is written in loose JSON with unquoted names. It is read back in
        // strict form with quotes, and that strict form is what the assertions match.
        prefs().edit().putString("proxy_list", "{proxies:[{name:Office,username:u,password:p}]}").commit();
        var c = ClientScreenTest.openClient();
        Spinner proxy = c.findViewById(R.id.proxy);
        assertEquals("None", proxy.getSelectedItem());
        pick(proxy, "Office");
        // Choosing a proxy records its name as enabled. Forgetting its credentials then removes
        // the username and password and keeps only the name.
        assertTrue(saved().contains("\"enabled\":\"Office\""));
        tap(c, R.id.proxy, R.string.proxy_context_forget_creds);
        assertTrue(saved().contains("[{\"name\":\"Office\"}]"));

        tap(c, R.id.proxy, R.string.proxy_context_delete);
        // Delete first asks for confirmation. After OK the list is empty and the proxy spinner is
        // hidden.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        TestHost.pump();
        assertTrue(saved().contains("\"proxies\":[]"));
        assertFalse(proxy.isShown());
    }

    @Test
    public void expiryOpensThePortalAccountLoginAndSettingsShowPreferences() throws Exception {
        var c = ClientScreenTest.openClient();
        c.findViewById(R.id.account).performClick();
        assertEquals(Login.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        c.findViewById(R.id.expire_date).performClick();
        var portal = shadowOf(c).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), portal.getComponent().getClassName());
        WebView web = Robolectric.buildActivity(WebViewActivity.class, portal).setup().get().findViewById(R.id.webview);
        // The expiry label opens the portal inside WebViewActivity, unlike Login's register link,
        // which uses an external VIEW intent.
        assertEquals("https://www.portal.example", shadowOf(web).getLastLoadedUrl());

        ListView settings = open(c, R.id.menu_settings, OpenVPNPrefs.class).findViewById(android.R.id.list);
        // The settings screen's first preference has the key vpn_proto.
        assertEquals("vpn_proto", ((Preference) settings.getItemAtPosition(0)).getKey());
    }

    @Test
    public void browserFollowsItsPagesAndBackWalksTheHistory() throws Exception {
        var browser = open(ClientScreenTest.openClient(), R.id.menu_browser, ActivityBrowser.class);
        WebView view = browser.findViewById(R.id.webview);
        var web = shadowOf(view);
        assertEquals("https://www.homepage.example", web.getLastLoadedUrl());
        ProgressBar bar = browser.findViewById(R.id.web_progress);
        web.getWebChromeClient().onProgressChanged(view, 40);
        // The progress bar shows progress while a page loads and goes back to 0 at 100; the page
        // title appears in the action bar.
        assertEquals(40, bar.getProgress());
        web.getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(0, bar.getProgress());
        web.getWebChromeClient().onReceivedTitle(view, "Home");
        assertEquals("Home", browser.getActionBar().getTitle());
        web.performSuccessfulPageLoadClientCallbacks();
        view.loadUrl("https://x.example/");
        TestHost.pump();
        // Once a page has loaded, its URL is stored under the "url" preference.
        assertEquals("https://x.example/", prefs().getString("url", null));

        // Back goes back in the web history while there is any; otherwise it finishes the screen.
        web.setCanGoBack(true);
        browser.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(browser.isFinishing());
        web.setCanGoBack(false);
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void logShowsARefusedConnectionAndScrollsToTheEnd() throws Exception {
        // Binding to port 0 yields a free port; closing the socket straight away leaves nothing
        // listening there, so the connection attempt is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String contact = "Contacting 127.0.0.1:" + closed.getLocalPort() + " via TCP";
        var c = ClientScreenTest.openClient();
        write(TestHost.app().getFilesDir(), "Dead.ovpn", "remote 127.0.0.1 " + closed.getLocalPort());
        // The service is started directly with a connect action, and the profile is named by its
        // file name without .ovpn.
        TestHost.app().startService(new Intent(TestHost.app(), OpenVPNService.class)
                .setAction(OpenVPNService.ACTION_CONNECT).putExtra("net.openvpn.openvpn.PROFILE", "Dead"));
        assertTrue(TestHost.waitFor(() -> {
            var lines = OpenVPNService.getLogLines();
            // The wait ends only when the contact line is logged and the last line is
            // DISCONNECTED, so the log is complete before the screen opens.
            return lines.contains(contact) && lines.get(lines.size() - 1).equals("DISCONNECTED");
        }));
        var lines = OpenVPNService.getLogLines();
        // The log screen's list is the first child of its content frame.
        ListView log = (ListView) ((ViewGroup) open(c, R.id.menu_log, LogActivity.class)
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(lines.size(), log.getCount());
        assertEquals("DISCONNECTED", log.getItemAtPosition(lines.size() - 1));
        // A smooth scroll to at least the last row shows that the list follows the end of the log.
        assertTrue(shadowOf(log).getSmoothScrolledPosition() >= lines.size() - 1);
    }

    @Test
    public void modToolBlocksEveryScreen() {
        PackageInfo mod = new PackageInfo();
        mod.packageName = "com.aide.ui.fagmmmu";
        // Each of the five screens listed below throws a SecurityException on create while this
        // package is installed, and the message names the package.
        shadowOf(TestHost.app().getPackageManager()).installPackage(mod);
        for (var screen : List.of(Login.class, OpenVPNClient.class, WebViewActivity.class,
                ActivityBrowser.class, OpenVPNPrefs.class)) {
            assertEquals("Package not allowed: com.aide.ui.fagmmmu",
                    assertThrows(SecurityException.class, () -> Robolectric.buildActivity(screen).create()).getMessage());
        }
    }
}
