/*
 * Base for the VPN screens: between onStart and onStop it binds OpenVPNService and listens for
 * InjectorService's start broadcast, and it drops both on stop. Once bound, the service's events
 * go to the activity if it implements ConnectionStatusListener, and onPostBind lets the subclass
 * act. Connect and disconnect requests go to the service as startService intents rather than
 * through the binder, while state queries read the bound service and fall back to null or empty
 * stats when unbound. It also keeps the profile list (from the files dir) and the proxy list (from
 * default preferences), reads server lists from the config and Servers.js, and offers toast,
 * dialog and file-chooser helpers.
 */
package unnamed;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.view.MenuItem;
import android.widget.Toast;

import dev.scbuild.xvpnlite.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimerTask;

import net.openvpn.openvpn.PrefUtil;
import net.openvpn.openvpn.ProxyList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renz.javacodez.vpn.activities.ActivityBrowser;
import renz.javacodez.vpn.activities.FileDialog;
import renz.javacodez.vpn.activities.LogActivity;
import renz.javacodez.vpn.activities.OpenVPNApplication;
import renz.javacodez.vpn.activities.OpenVPNClient;
import renz.javacodez.vpn.activities.OpenVPNPrefs;
import renz.javacodez.vpn.service.InjectorService;
import renz.javacodez.vpn.service.OpenVPNService;

/**
 * Binds OpenVPNService while started and passes its events to the activity; keeps the profile and proxy
 * lists and the servers of the config.
 */
public abstract class BaseVpnActivity extends BaseActivity {
    public static boolean useCustomTheme = false;
    public static int themeResId = android.R.style.Theme_Material_Light;
    /**
     * File under getFilesDir that readServers parses.
     */
    private static final String SERVERS_FILE = "Servers.js";

    /**
     * Only cancelled and cleared by clearSelection; subclasses assign it.
     */
    protected TimerTask pendingTask;
    /**
     * Non-null only from onServiceConnected until onServiceDisconnected or onStop; every query
     * below checks it first.
     */
    private OpenVPNService service;
    private ProfileList profileList;
    private ProxyList proxyList;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only the local binder type yields a service; any other binder leaves service null,
            // though onPostBind still runs.
            if (binder instanceof OpenVPNService.LocalBinder) {
                service = ((OpenVPNService.LocalBinder) binder).getService();
                // Events reach the activity only if it implements the listener interface;
                // otherwise the service is bound but silent toward it.
                if (BaseVpnActivity.this instanceof ConnectionStatusListener) {
                    service.setListener((ConnectionStatusListener) BaseVpnActivity.this);
                }
            }
            onPostBind();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The listener set on the lost service is not cleared here; stopUpdates can no longer
            // reach it once service is null.
            service = null;
        }
    };

    // InjectorService tells that it listens: the client may now ask for the VPN permission.
    private final BroadcastReceiver injectorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRequestPermission();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Binding is asynchronous, so service stays null until onServiceConnected;
        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService(new Intent(this, OpenVPNService.class), connection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(InjectorService.ACTION_STARTED);
        // Android 13 added the export flag for runtime receivers; NOT_EXPORTED keeps other apps'
        // broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(injectorReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(injectorReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        // The receiver comes off first, and the listener is cleared before unbinding so the
        // service stops calling into a stopped activity.
        unregisterReceiver(injectorReceiver);
        stopUpdates();
        unbindService(connection);
        // onServiceDisconnected is not called on a normal unbind, so the field is cleared here.
        service = null;
        super.onStop();
    }

    /**
     * Hook run on the main thread after every bind.
     */
    public void onPostBind() {
    }

    /**
     * The menu items the client leaves to its base: the imports ask for storage access first (request code
     * 2: profile, 3: PKCS#12; the client's onRequestPermissionsResult opens the chooser); the others open
     * their screens.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_import_profile || id == R.id.menu_import_pkcs12) {
            // The request code tells the permission result which import to open next.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    id == R.id.menu_import_profile ? 2 : 3);
        } else if (id == R.id.menu_log || id == R.id.menu_settings || id == R.id.menu_browser) {
            startActivity(new Intent(this, id == R.id.menu_log ? LogActivity.class
                    : id == R.id.menu_settings ? OpenVPNPrefs.class : ActivityBrowser.class));
        } else {
            // Unknown items go to the framework, which returns false for them.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Called by injectorReceiver each time InjectorService reports it started.
     */
    public void onRequestPermission() {
    }

    public void setTweakText(String text) {
    }

    public void onExpireDate(String expiry) {
    }

    public boolean isActive() {
        // False while unbound, whatever the service's real state.
        return service != null && service.isActive();
    }

    public ConnectionState getCurrentState() {
        return service != null ? service.getLastState() : null;
    }

    public ConnectionState getNextState() {
        return service != null ? service.takePendingState() : null;
    }

    public ConnectionStats getStats() {
        // Unbound, a fresh object reports zero bytes, zero duration and a lastPacketAge of -1.
        return service != null ? service.getStats() : new ConnectionStats();
    }

    /**
     * Hours do not wrap: 3725 gives 3725/3600 = 1, 3725/60 = 62, 62 % 60 = 2, 3725 % 60 = 5, so
     * "1:02:05"; 90000 gives "25:00:00".
     */
    public static String formatDuration(int seconds) {
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Hands the callback the key alias of the profile's certificate: the profiles here carry their own
     * credentials, so there is none.
     */
    public void connectProfile(VpnProfile profile, MessageCallback callback) {
        // A null profile means the callback is never called.
        if (profile != null) {
            callback.onMessage(null);
        }
    }

    public void submitConnectIntent(String profile, String server, String proto, String ipv6, String timeout,
                                    String username, String password, boolean savePassword, String pkPassword,
                                    String response, String alias, String compression, String proxyName,
                                    String proxyUsername, String proxyPassword, boolean proxyAllowCreds,
                                    String guiVersion) {
        // Each argument becomes an extra named EXTRA_PREFIX plus a fixed key, all on one
        // ACTION_CONNECT intent.
        String p = OpenVPNService.EXTRA_PREFIX;
        Intent intent = new Intent(this, OpenVPNService.class).setAction(OpenVPNService.ACTION_CONNECT)
                .putExtra(p + "PROFILE", profile).putExtra(p + "SERVER", server).putExtra(p + "PROTO", proto)
                .putExtra(p + "IPv6", ipv6).putExtra(p + "TIMEOUT", timeout).putExtra(p + "USERNAME", username)
                .putExtra(p + "PASSWORD", password).putExtra(p + "CACHE_PASSWORD", savePassword)
                .putExtra(p + "PK_PASSWORD", pkPassword).putExtra(p + "RESPONSE", response)
                .putExtra(p + "EPKI_ALIAS", alias).putExtra(p + "COMPRESSION_MODE", compression)
                .putExtra(p + "PROXY_NAME", proxyName).putExtra(p + "PROXY_USERNAME", proxyUsername)
                .putExtra(p + "PROXY_PASSWORD", proxyPassword).putExtra(p + "PROXY_ALLOW_CREDS", proxyAllowCreds)
                .putExtra(p + "GUI_VERSION", guiVersion);
        // Sent with startService, so it does not wait for the binding to be up.
        startService(intent);
    }

    public String getGuiVersion(String name) {
        try {
            // Gives the name, a space and the installed versionName; the fallback with the bare
            // name applies only if this app's own package cannot be found.
            return name + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return name;
        }
    }

    /**
     * Disconnects the engine and stops the injector; with stopService the VPN service ends too.
     */
    public void setServiceRunning(boolean stopService) {
        // The stop flag decides only whether the VPN service ends; the disconnect is sent either
        // way.
        startService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.ACTION_DISCONNECT)
                .putExtra(OpenVPNService.EXTRA_STOP_SERVICE, stopService));
        // The injector is stopped whatever the flag says.
        stopService(new Intent(this, InjectorService.class));
        // The injector ends later on the main thread; the states already queued must see it stopping.
        InjectorService.isRunning = false;
    }

    public void stopUpdates() {
        if (service != null) {
            service.setListener(null);
        }
    }

    public void clearSelection() {
        if (pendingTask != null) {
            // TimerTask.cancel stops later runs but does not interrupt a run already under way.
            pendingTask.cancel();
            pendingTask = null;
        }
    }

    public void initDefaultPreferences(PrefUtil prefUtil) {
        // With readAgain false, defaults are written only the first time, so values the user
        // changed stay as they are.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }

    public void initProfiles() {
        refreshProfile(true);
    }

    public void refreshProfile(boolean reload) {
        // Without reload an existing list is kept, so it is built lazily at most once.
        if (reload || profileList == null) {
            profileList = new ProfileList(getFilesDir());
        }
    }

    public ProfileList getProfileList() {
        return profileList;
    }

    /**
     * Same list as getProfileList.
     */
    public ProfileList getProfileStore() {
        return profileList;
    }

    public VpnProfile getCurrentProfile() {
        // Null while unbound or before profiles are loaded; otherwise the profile named by the
        // service's current profile.
        return service != null && profileList != null ? profileList.getProfileByName(service.getProfileName()) : null;
    }

    public void deleteProfile(String name) {
        // initProfiles must have run first; the form is reset only when the list reports a
        // deletion.
        if (profileList.deleteProfile(name)) {
            resetUi();
        }
    }

    /**
     * Creates a launcher shortcut that starts the client and connects the named profile.
     */
    public void saveInput(String profileName, String shortcutName) {
        // The shortcut's intent carries the profile name under the AUTOSTART_PROFILE_NAME extra.
        Intent intent = new Intent(this, OpenVPNClient.class).setAction(Intent.ACTION_MAIN)
                .putExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME", profileName);
        ShortcutManager manager = getSystemService(ShortcutManager.class);
        // The profile name doubles as the shortcut id, and an empty shortcutName falls back to it
        // as the label.
        ShortcutInfo shortcut = new ShortcutInfo.Builder(this, profileName)
                .setShortLabel(shortcutName.length() > 0 ? shortcutName : profileName)
                .setIcon(Icon.createWithResource(this, R.drawable.ic_app_icon))
                .setIntent(intent)
                .build();
        // A null manager or a launcher that refuses to pin gives the same toast.
        if (manager == null || !manager.requestPinShortcut(shortcut, null)) {
            showToast("Shortcuts are not supported here");
        }
    }

    /**
     * Renames a profile.
     */
    public void applyInput(String profileName, String newName) {
        // An empty new name is refused before the list is touched, and every failure gives the
        // same toast.
        if (newName.length() > 0 && profileList.renameProfile(profileName, newName)) {
            resetUi();
        } else {
            showToast("Cannot rename " + profileName);
        }
    }

    public void initProxies() {
        proxyList = new ProxyList(PreferenceManager.getDefaultSharedPreferences(this));
    }

    public ProxyList getProxyList() {
        return proxyList;
    }

    public void refreshProxyList(boolean reload) {
        if (reload || proxyList == null) {
            initProxies();
        }
        // The form is reset even when the existing list was kept.
        resetUi();
    }

    // The client reloads its profile form on a state carrying flag 8.
    private void resetUi() {
        if (this instanceof ConnectionStatusListener) {
            // Severity 0, icon -1 and progress 0; only activities that implement the listener get
            // this state.
            ConnectionState state = new ConnectionState(R.string.disconnected, "", 0, -1, 0);
            state.flags = 8;
            ((ConnectionStatusListener) this).onConnectionState(state);
        }
    }

    public JSONArray getServerArray() {
        // A missing or non-array "Servers" entry gives an empty array, never null.
        JSONArray servers = VpnSettings.getInstance(this).getConfig().optJSONArray("Servers");
        return servers != null ? servers : new JSONArray();
    }

    public JSONArray getBundledServers() throws JSONException {
        return networksOf(VpnSettings.getInstance(this).getConfig());
    }

    public JSONArray getDownloadedServers() throws JSONException, IOException {
        return networksOf(readServers());
    }

    /**
     * Concatenates Networks then SSLNetworks in order; a missing key is skipped, and an element
     * that is not an object throws JSONException. With 2 Networks and 1 SSLNetwork the result has
     * 3 entries, the two Networks first.
     */
    private static JSONArray networksOf(JSONObject config) throws JSONException {
        JSONArray all = new JSONArray();
        for (String key : new String[]{"Networks", "SSLNetworks"}) {
            JSONArray networks = config.optJSONArray(key);
            for (int i = 0; networks != null && i < networks.length(); i++) {
                all.put(networks.getJSONObject(i));
            }
        }
        return all;
    }

    /**
     * The user's own tweaks kept in Servers.js; empty lists when there is none yet.
     */
    public JSONObject readServers() throws JSONException, IOException {
        File file = new File(getFilesDir(), SERVERS_FILE);
        if (!file.exists()) {
            // A skeleton with empty lists, so networksOf yields an empty array rather than
            // failing.
            return new JSONObject().put("Networks", new JSONArray()).put("SSLNetworks", new JSONArray());
        }
        // The whole file is read as UTF-8; malformed JSON throws JSONException to the caller.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public void openChooser(int requestCode, int titleRes) {
        // The chosen file comes back through onActivityResult under the given requestCode.
        startActivityForResult(new Intent(this, FileDialog.class).putExtra("TITLE", getString(titleRes)), requestCode);
    }

    /**
     * Hands a PKCS#12 file to Android's certificate installer.
     */
    public void importPkcs12(String path) {
        try {
            Intent intent = KeyChain.createInstallIntent();
            // The whole file is read into memory and passed as bytes; on a read error no installer
            // starts and only the toast appears.
            intent.putExtra(KeyChain.EXTRA_PKCS12, Files.readAllBytes(new File(path).toPath()));
            startActivity(intent);
        } catch (IOException e) {
            showToast("Import PKCS#12 Error: " + e.getMessage());
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String message) {
        showToast(message);
    }

    public void showDialog(String title, String message) {
        showMessageDialog(title, message, null);
    }

    public void showMessageDialog(String title, String message, final Runnable onClose) {
        // Only the OK button runs onClose; leaving the dialog another way skips it.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onClose != null) {
                            onClose.run();
                        }
                    }
                }).show();
    }

    public String getStringRes(int resId) {
        // Resolved through OpenVPNApplication's static helper, not this activity's own resources.
        return OpenVPNApplication.getStringResource(resId);
    }
}
