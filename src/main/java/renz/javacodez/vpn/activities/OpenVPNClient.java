/*
 * This activity is the main screen of an OpenVPN-based client. It binds the form's views and fills
 * a network spinner with JSON entries from bundled and downloaded server lists. It writes one
 * .ovpn profile per server, then starts InjectorService with ports, proxy and tunnel settings
 * taken from the chosen server and network. Connection progress comes in through onConnectionState
 * and flows into applyConnectionState and then loadProfile, which decides which form groups are
 * shown and which profile is selected. State such as lifecycleFlags, uiState, resumeState, running
 * and autostartProfile is shared between lifecycle callbacks, click handlers and that status path.
 * Helpers in other classes reach private members through the static accessors.
 */
package renz.javacodez.vpn.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import dev.scbuild.xvpnlite.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.openvpn.openvpn.ClientAPI_ConnectionInfo;
import net.openvpn.openvpn.PasswordUtil;
import net.openvpn.openvpn.PrefUtil;
import net.openvpn.openvpn.ProxyList;
import net.openvpn.openvpn.SpinUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renz.javacodez.vpn.service.InjectorService;

import unnamed.AppSignatureGuard;
import unnamed.TextRequest;
import unnamed.RequestQueueManager;
import unnamed.FlipMenuBuilder;
import unnamed.FlipMenuItem;
import unnamed.VpnClientInitRunnable;
import unnamed.VpnClientStartRunnable;
import unnamed.WarningDismissListener;
import unnamed.ClearAppDataListener;
import unnamed.JsonNameComparator;
import unnamed.CustomTweakModeListener;
import unnamed.ProxyCheckListener;
import unnamed.StartClientTaskListener;
import unnamed.AddTweakClickListener;
import unnamed.ActivityExitRunnable;
import unnamed.FinishIfIdleRunnable;
import unnamed.DismissClickListener;
import unnamed.ExitListener;
import unnamed.MenuActionHandler;
import unnamed.ClearDataClickListener;
import unnamed.LicenseResponseHandler;
import unnamed.ErrorLogger;
import unnamed.InputConfirmListener;
import unnamed.InputSubmitListener;
import unnamed.RemoveProxyListener;
import unnamed.StatusMessageListener;
import unnamed.DownloadTask;
import unnamed.ConnectState;
import unnamed.ProfileSource;
import unnamed.BaseVpnActivity;
import unnamed.TrafficHistory;
import unnamed.ProfileAdapter;
import unnamed.ProfileParser;
import unnamed.RemoteEntry;
import unnamed.VpnConfig;
import unnamed.ConnectionStatusListener;
import unnamed.UpdateChecker;
import unnamed.UpdateListener;
import unnamed.ChallengeInfo;
import unnamed.ConnectionStats;
import unnamed.ConnectionState;
import unnamed.VpnProfile;
import unnamed.ProfileList;
import unnamed.VpnSettings;
import unnamed.CrashHandler;
import unnamed.CustomDialog;
import unnamed.DialogBuilder;

/**
 * Implements the connection-status, update, click, touch, spinner-selection and editor-action
 * listener interfaces. Each view can therefore register this same instance, and every callback
 * tells its sources apart by view id.
 */
public class OpenVPNClient extends BaseVpnActivity implements ConnectionStatusListener, UpdateListener, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener {

    private static final String TAG = "OpenVPNClient";
    /**
     * Bit ORed into loadProfile's flags next to the bits copied from ConnectionState.flags. It
     * forces the form to be rebuilt even when the running state has not changed, and it resets the
     * profile's dynamic challenge.
     */
    private static final int CONNECTED_FLAG = 0x10000;
    /**
     * When this bit is set and the VPN is not connected, loadProfile shows the post-import help
     * group.
     */
    private static final int DISABLE_SERVER_OPTION = 32;
    /**
     * applyConnectionState adds this bit when the status reports that a restart is needed. While
     * it is set, loadProfile does not store the chosen profile name in the "profile" preference.
     */
    private static final int NEED_TAP_INTERFACE_FLAG = 0x20000;
    /**
     * Makes loadProfile take the profile from the profile spinner's current text instead of the
     * saved "profile" preference. onItemSelected passes it for the profile spinner.
     */
    private static final int SPINNER_FLAG = 0x40000;
    /**
     * Request codes shared by startActivityForResult and onActivityResult. Codes 2 and 3 are also
     * matched in onRequestPermissionsResult to open the matching file chooser.
     */
    private static final int ACTIVITY_RESULT_PERMISSION_REQUEST = 1;
    private static final int ACTIVITY_RESULT_IMPORT_PROFILE = 2;
    private static final int ACTIVITY_RESULT_IMPORT_PKCS12 = 3;
    /**
     * Keys into the default SharedPreferences. The network key holds the network spinner index,
     * and the username and password keys are read by requestAuth and startConnection.
     */
    public static String KEY_SELECTED_PROFILE = "SELECTED_PROFILE";
    public static String KEY_SELECTED_NETWORK = "SELECTED_NETWORK";
    public static String KEY_USERNAME = "VPN_USERNAME",KEY_PASSWORD = "VPN_PASSWORD";
    /**
     * Source handed to DownloadTask each time fetchServerList runs: during setup, on every
     * onResume, and after each connected status.
     */
    private static final String SERVER_URL = "https://pastebin.com/raw/PASTE_ID";
    /**
     * A bit set made of CREATED, which onPostBind sets, and STARTED, which onStart sets.
     * handleAutostart acts only once both bits are present, whichever callback comes last.
     */
    private int lifecycleFlags = 0;
    private static final int CREATED = 1;
    private static final int STARTED = 2;
    /**
     * uiState becomes WARNING while a warning dialog is up. resumeState follows the autostart
     * permission flow: PERMISSION_NEEDED after an autostart, RESUME after the next onStart, and
     * IDLE after any click.
     */
    private ConnectState uiState = ConnectState.IDLE;
    private ConnectState resumeState = ConnectState.IDLE;
    /**
     * Holds the connected value from the last loadProfile call. loadProfile compares it with the
     * new value to decide whether the form must be rebuilt.
     */
    private boolean running = false;
    /**
     * Read by cleanupOnDestroy to decide whether stopService runs.
     */
    private boolean serviceRunning = false;
    /**
     * Set only by the Update menu entry, so onNoUpdate shows its toast only for a check the user
     * asked for.
     */
    private boolean updateRequested;
    /**
     * Set in onCreate. applyConnectionState shows the welcome text for a disconnected status only
     * once this is true.
     */
    private boolean created = false;
	private SharedPreferences sharedPrefs;
	private SharedPreferences.Editor prefsEditor;
    private PrefUtil prefUtil;
    private PasswordUtil passwordUtil;
    /**
     * profiles holds the JSONObject network entries and backs the network spinner's adapter.
     * startVpn casts the spinner's selected item back to JSONObject.
     */
    private ProfileAdapter profileAdapter;
    public List profiles;
    private VpnSettings settings;
    /**
     * Random index into the server array, drawn in startVpn. It is used whenever the profile
     * spinner sits on position 0, the auto-select entry.
     */
    private int selectedProfileIndex;
    /**
     * Each handler runs one runnable: delayHandler runs delayRunnable and refreshHandler runs
     * statsRunnable. Cancelling works by removeCallbacks with that same instance.
     */
    private Handler delayHandler = new Handler();
    private Handler refreshHandler = new Handler();
    // Expected activity title; a different title means the app was modified
    String appTitle = (new String(new byte[]{(byte) 88, (byte) 86, (byte) 80, (byte) 78, (byte) 32, (byte) 76, (byte) 73, (byte) 84, (byte) 69}));
	
    private ScrollView mainScrollView;
    private View postImportGroup;
    private View profileGroup;
    private View proxyGroup;
    private View serverGroup;
    private View usernameGroup;
    private View passwordGroup;
	private View pkPasswordGroup;
	private View challengeGroup;
    private View connectDetailsGroup;
    private View statsGroup;
	private View statsExpansionGroup;
	private View infoGroup;
	private View buttonGroup;
    private Spinner profileSpinner;
    private ImageButton profileEditButton;
    private Spinner proxySpinner;
    private ImageButton proxyEditButton;
    private Spinner serverSpinner;
    private TextView challengeText;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText pkPasswordEdit;
    private EditText challengeResponseEdit;
    private CheckBox passwordSaveCheck;
    private CheckBox pkPasswordSaveCheck;
    private TextView statusText;
    private ImageView statusIcon;
    private ProgressBar progressBar;
    private ImageButton connectButton;
    private ImageButton disconnectButton;
    private TextView detailsMoreLessText;
    private TextView lastPacketText;
    private TextView durationText;
    private TextView bytesInText;
    private TextView bytesOutText;
	private TextView expireDateText;
	private TextView configVersionText;
	private ImageView topRightButton;
	private Spinner networkSpinner;
	private EditText customTweakEdit;
	
	 /**
	  * Static bridge so helper classes can read a file from the app's files directory through the
	  * private readAppFile.
	  */
	 public static String readAppFileFor(OpenVPNClient client, String fileName, String defValue) {
        return client.readAppFile(fileName, defValue);
    }
	
	/**
	 * Static bridge to findSelectedServer; the JSONException from a bad server entry passes
	 * through to the caller.
	 */
	public static JSONObject findSelectedServerFor(OpenVPNClient client) throws JSONException {
		return client.findSelectedServer();
	}

    private String pendingAction = "stop";
    /**
     * Profile name queued by handleAutostart. loadProfile consumes it once and clears it, and
     * onClick drops it whenever the user presses a button.
     */
    private String autostartProfile;
    /**
     * Parallel arrays filled in bindViews, where each group at index i contains the edit field at
     * the same index.
     */
    private View[] groupViews;
    private TextView[] editViews;
    /**
     * Byte totals seen on the previous stats tick. updateStats subtracts them from the current
     * totals to get the traffic for each tick.
     */
    private long prevBytesOut = 0;
    private long prevBytesIn = 0;


    /**
     * Posted by scheduleDelayedAction and removed by cancelDelayedAction. Every spinner selection,
     * click and loadProfile call cancels it first.
     */
    private Runnable delayRunnable = new VpnClientStartRunnable(this);

    /**
     * Static accessors give helper listeners in other classes read and write access to these
     * private fields.
     */
    public static ConnectState getUiState(OpenVPNClient openVPNClient) {
        return openVPNClient.uiState;
    }

    public static ConnectState getResumeState(OpenVPNClient openVPNClient) {
        return openVPNClient.resumeState;
    }

    public static void setUiState(OpenVPNClient openVPNClient, ConnectState connectState) {
        openVPNClient.uiState = connectState;
    }

    public static void startConnectionFor(OpenVPNClient openVPNClient, String alias) {
        openVPNClient.startConnection(alias);
    }

    public static SharedPreferences getSharedPrefs(OpenVPNClient openVPNClient) {
        return openVPNClient.sharedPrefs;
    }

    public static EditText getCustomTweakEdit(OpenVPNClient openVPNClient) {
        return openVPNClient.customTweakEdit;
    }

    public static SharedPreferences.Editor getPrefsEditor(OpenVPNClient openVPNClient) {
        return openVPNClient.prefsEditor;
    }

    public static Spinner getNetworkSpinner(OpenVPNClient openVPNClient) {
        return openVPNClient.networkSpinner;
    }

    public static void setUpdateRequested(OpenVPNClient openVPNClient, boolean requested) {
        openVPNClient.updateRequested = requested;
    }

    public static void loadProfileFor(OpenVPNClient openVPNClient, boolean connected, int flags, String profileName) {
        openVPNClient.loadProfile(connected, flags, profileName);
    }

    public static void showResetDialogFor(OpenVPNClient openVPNClient) {
        openVPNClient.showResetDialog();
    }

    public static void startStatsUpdatesFor(OpenVPNClient openVPNClient) {
        openVPNClient.startStatsUpdates();
    }
    

    public static void updateStatsFor(OpenVPNClient openVPNClient) {
        openVPNClient.updateStats();
    }

    public static void showCustomTweakDialogFor(OpenVPNClient openVPNClient) {
        openVPNClient.showCustomTweakDialog();
    }

    /**
     * The No button has no listener, so it only closes the dialog. Yes hands the reset to
     * ClearAppDataListener.
     */
    private void showResetDialog(){
        DialogBuilder alert = new DialogBuilder(OpenVPNClient.this);
                alert.setIcon(R.drawable.ic_app_icon);
                alert.setTitle("Clear Setting/data");
                alert.setMessage("Are you sure you want to reset all the data?");
                alert.setPositiveButton("Yes", new ClearAppDataListener(OpenVPNClient.this));
                alert.setNegativeButton("No", null);
                alert.show();
    }

	/**
	 * A new comparator is built for each call; loadProfiles uses it to sort the network entries.
	 */
	private Comparator profileOrder(){
		return  new JsonNameComparator(OpenVPNClient.this);
	}
	
	private void initMainUi() {
		// Compares the window title with appTitle. On a mismatch a non-cancelable warning is
		// shown, but the setup below still runs.
		if (!getTitle().equals(appTitle)) {
            new DialogBuilder(this).setCancelable(false).setIcon(R.drawable.ic_app_icon)
                .setTitle("Warning!")
                .setMessage(new StringBuffer().append(
					new StringBuffer().append
					("1.) You're not allowed to modify this app.").append("\n").
					toString()).append("\n2.) Please install the original application version." ).toString())
                .setPositiveButton("OK", new WarningDismissListener(OpenVPNClient.this))
                .create()
                .show();
        }
	topRightButton = (ImageView)findViewById(R.id.btn_right_top);
	topRightButton.setOnClickListener(this);
	updateRequested = false;
	settings = VpnSettings.getInstance(OpenVPNClient.this);
	networkSpinner = (Spinner)findViewById(R.id.networks);
	expireDateText = (TextView)findViewById(R.id.expire_date);
	configVersionText = (TextView)findViewById(R.id.config_version);
	// The list and adapter must exist before loadProfiles fills them and before setSelection
	// restores the saved index.
	profiles = new ArrayList();
	profileAdapter = new ProfileAdapter(this,profiles);
	networkSpinner.setAdapter(profileAdapter);
	loadProfiles();
	// Rewrites the .ovpn files from the current server array, so the profiles on disk match the
	// servers each time the screen is created.
	writeDefaultProfiles();
	// Restores the last network index, which onItemSelected saves under KEY_SELECTED_NETWORK; with
	// no saved index, position 0 is used.
	networkSpinner.setSelection(this.sharedPrefs.getInt(KEY_SELECTED_NETWORK,0));
	configVersionText.setText("Config Version: " + settings.getConfigVersion());
	networkSpinner.setOnItemSelectedListener(this);
	findViewById(R.id.expire_date).setOnClickListener(this);
	// Both calls are asynchronous. Update results come back through the UpdateListener methods
	// below, and the server list through DownloadTask.
	checkForUpdates();
	fetchServerList();
    }
	
	private void fetchServerList(){new DownloadTask(this).execute(new String[]{SERVER_URL});}
	
	/**
	 * Schedules a relaunch of this activity 100 ms ahead with AlarmManager RTC, then ends the
	 * current instance. Request code 123456 with FLAG_CANCEL_CURRENT replaces any relaunch already
	 * pending.
	 */
	private void restartApp() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PendingIntent activity = PendingIntent.getActivity(this, 123456, new Intent(this, OpenVPNClient.class), PendingIntent.FLAG_CANCEL_CURRENT);
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 100, activity);
			// From Android O upward only the activity is finished; on older releases System.exit
			// ends the whole process after the alarm is set.
			finish();
			return;
		}
		
		PendingIntent activity = PendingIntent.getActivity(this, 123456, new Intent(this, OpenVPNClient.class), PendingIntent.FLAG_CANCEL_CURRENT);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 100, activity);
		System.exit(0);
	}
	/**
	 * Builds the custom tweak dialog from its layout. customTweakEdit is replaced on each opening,
	 * so setTweakText writes into the most recently opened dialog and finds null before the first
	 * one.
	 */
	private void showCustomTweakDialog() {
		View inflate = getLayoutInflater().inflate(R.layout.custom_tweak_dialog, null);
		final EditText customTweakName = (EditText) inflate.findViewById(R.id.custom_tweak_name);
		final Spinner customTweakMode = (Spinner) inflate.findViewById(R.id.custom_tweak_mode);
		final TextView customTweakTitle = (TextView) inflate.findViewById(R.id.tweak_mode_title);
		customTweakEdit = (EditText) inflate.findViewById(R.id.custom_tweak_edit);		
		final EditText customTweakProxy = (EditText)inflate.findViewById(R.id.custom_tweak_proxy);
		final EditText customTweakProxyPort = (EditText) inflate.findViewById(R.id.custom_tweak_proxy_port);
		Switch customTweakDefaultProxy = (Switch) inflate.findViewById(R.id.custom_tweak_default_proxy);
		final View customTweakProxyLayout = inflate.findViewById(R.id.custom_tweak_proxy_layout);
		ImageView customTweakGenerate = (ImageView) inflate.findViewById(R.id.custom_tweak_generate);
		// The only two modes on offer; index 0 (HTTP) is selected before the mode listener is
		// attached.
		String[] array = {"HTTP", "SSL"};
		customTweakMode.setAdapter(new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, array));
		customTweakMode.setSelection(0, false);
		customTweakMode.setOnItemSelectedListener(new CustomTweakModeListener(this, customTweakGenerate, customTweakTitle, customTweakProxyLayout));
		customTweakDefaultProxy.setOnCheckedChangeListener(new ProxyCheckListener(this, customTweakProxyLayout, customTweakProxy, customTweakProxyPort));
		final Button customTweakSave = (Button) inflate.findViewById(R.id.custok_tweak_save);
		// The dialog is created before the save listener because AddTweakClickListener takes it as
		// an argument.
		final CustomDialog customDialog = new DialogBuilder(this).create();
		customDialog.setTitle("Custom Tweak");
		customDialog.setView(inflate);
		customTweakGenerate.setOnClickListener(new StartClientTaskListener(this));
		customTweakSave.setOnClickListener(new AddTweakClickListener(this, customTweakName, customTweakMode, customTweakProxy, customTweakProxyPort, customTweakDefaultProxy, customDialog));
		customDialog.show();
	}


   /**
    * Replays stored state into the form. The current state comes first; failing that, an empty
    * state is used when profiles exist; otherwise the form is reset with no profile. Any queued
    * next state is applied on top. All calls pass fromDisk and forceUpdate as true, so loadProfile
    * always runs and error dialogs are not shown again.
    */
   private void applyCurrentState(){
       boolean vpnRunning=isActive();
       ConnectionState currentState = getCurrentState();
        if(currentState!=null){
            applyConnectionState(currentState, true, vpnRunning, true);
        }else if (getProfileCount()>0){
            applyConnectionState(ConnectionState.createEmpty(), true, vpnRunning, true);
        }else {
            hideStatus();
            loadProfile(vpnRunning, CONNECTED_FLAG, null);
            setProgress(0, vpnRunning);
        }
        ConnectionState nextState = getNextState();
        if (nextState != null) {
            applyConnectionState(nextState, true, vpnRunning, true);
        }
    }
    /**
     * Runs a freshly constructed info object through showConnectionInfo, so every row is reset
     * from that object's values.
     */
    private void clearConnectionInfo(){
        showConnectionInfo(new ClientAPI_ConnectionInfo());
    }
    /**
     * Reads the "expand_stats" preference, which onTouch toggles, and shows or hides the extra
     * stats along with the matching more or less hint.
     */
    private void updateStatsExpansion(){
		boolean expanded = prefUtil.get_boolean("expand_stats", false);
		statsExpansionGroup.setVisibility(!expanded ? View.GONE : View.VISIBLE);
		detailsMoreLessText.setText(expanded ? R.string.touch_less : R.string.touch_more);

    }
    /**
     * Each setInfoRow call returns whether its row is visible. ORing the results keeps infoGroup
     * visible when at least one field has text; for example, with only an IPv4 address set, the
     * group shows that single row.
     */
    private void showConnectionInfo(ClientAPI_ConnectionInfo clientAPI_ConnectionInfo){
		boolean rowVisible = false;
		rowVisible |= setInfoRow(clientAPI_ConnectionInfo.getVpnIp4(), R.id.ipv4_addr, R.id.ipv4_addr_row);
		rowVisible |= setInfoRow(clientAPI_ConnectionInfo.getVpnIp6(), R.id.ipv6_addr, R.id.ipv6_addr_row);
		rowVisible |= setInfoRow(clientAPI_ConnectionInfo.getUser(), R.id.user, R.id.user_row);
		rowVisible |= setInfoRow(clientAPI_ConnectionInfo.getClientIp(), R.id.client_ip, R.id.client_ip_row);
		rowVisible |= setInfoRow(clientAPI_ConnectionInfo.getServerHost(), R.id.server_host, R.id.server_host_row);
		rowVisible |= setInfoRow(clientAPI_ConnectionInfo.getServerIp(), R.id.server_ip, R.id.server_ip_row);
		rowVisible |= setInfoRow(clientAPI_ConnectionInfo.getServerPort(), R.id.server_port, R.id.server_port_row);
		rowVisible |= setInfoRow(clientAPI_ConnectionInfo.getServerProto(), R.id.server_proto, R.id.server_proto_row);
		infoGroup.setVisibility(rowVisible ? View.VISIBLE : View.GONE);
		updateStatsExpansion();
    }
    /**
     * Returns 0 when the base class has no profile list yet.
     */
    private int getProfileCount(){
        ProfileList profileList = this.getProfileList();
        int size=0;
        if (profileList!=null) {
            size = profileList.size();
        }
        return size;
    }
    private void stopService(){
        setServiceRunning(true);
    }
    /**
     * Removes the stats callback and stops selection and updates before destroy, so the refresh
     * runnable is not left posted against this activity.
     */
    private void cleanupOnDestroy(){
        stopStatsUpdates();
        clearSelection();
        stopUpdates();
        if (serviceRunning){
            Log.d(TAG, "CLI: stopping service");
            stopService();
        }
    }
    private void cancelDelayedAction(){
        this.delayHandler.removeCallbacks(this.delayRunnable);
    }
    private void hideStatus(){
        statusText.setVisibility(View.GONE);
    }
    private void stopStatsUpdates(){
        this.refreshHandler.removeCallbacks(this.statsRunnable);
    }
    private Runnable statsRunnable=new VpnClientInitRunnable(OpenVPNClient.this);
    /**
     * Removing the callback first leaves at most one statsRunnable pending; the first tick runs
     * 1000 ms later.
     */
    private void startStatsUpdates(){
        stopStatsUpdates();
        this.refreshHandler.postDelayed(this.statsRunnable,1000L);
    }
    /**
     * Does nothing unless the VPN is active. Deltas are worked out before the previous totals are
     * replaced: with 5,000 bytes in on the last tick and 7,500 now, recordTraffic gets 2,500. The
     * previous totals start at zero, so the first tick records the whole total.
     */
    private void updateStats(){
        if (isActive()){
            ConnectionStats connectionStats = this.getStats();
            this.recordTraffic(connectionStats.bytesIn - prevBytesIn, connectionStats.bytesOut - prevBytesOut);
            long bytesIn=connectionStats.bytesIn;
            long bytesOut=connectionStats.bytesOut;
            // After these two checks the previous totals equal the current ones, ready for the
            // next tick's subtraction.
            if (this.prevBytesIn!=bytesIn){
                   this.prevBytesIn=bytesIn;
            }
            if (this.prevBytesOut!=bytesOut){
                   this.prevBytesOut=bytesOut;
            }
               // The last-packet age and duration are formatted here; byte counts go through
               // formatBytes below.
               this.lastPacketText.setText(this.formatLastPacketAge(connectionStats.lastPacketAge));
               this.durationText.setText(BaseVpnActivity.formatDuration(connectionStats.duration));
            this.bytesInText.setText(formatBytes(connectionStats.bytesIn));
            this.bytesOutText.setText(formatBytes(connectionStats.bytesOut));
        }
    }
    private void clearStats(){
        this.lastPacketText.setText("");
        this.durationText.setText("");
        bytesInText.setText("");
        bytesOutText.setText("");
        clearConnectionInfo();
    }
    /**
     * Items added with a null profile key, such as change and cancel, carry no intent, so this
     * returns null for them.
     */
    private String getMenuProfileKey(MenuItem menuItem){
        String key=null;
        if (menuItem!=null){
            Intent intent = menuItem.getIntent();
            if (intent!=null){
                key = intent.getStringExtra("net.openvpn.openvpn.MENU_KEY");
            }
        }
        return key;
    }
    /**
     * The bar shows only for 1 to 98. A value of 0 or 99 and above hides it, so 100 percent never
     * shows as a full bar.
     */
    private void setProgress(int progress,boolean active){
        if (progress>0 && progress<99){
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
        }else {
            progressBar.setVisibility(View.GONE);
        }
    }
    /**
     * Cancels first so that at most one delayed action is pending.
     */
    private void scheduleDelayedAction(long delay){
        cancelDelayedAction();
        this.delayHandler.postDelayed(this.delayRunnable,delay);
    }
    /**
     * Turns one ConnectionState into form updates: the profile and form refresh, dialogs or
     * actions for some states, status text and icon, progress, stats, and autostart finishing.
     * fromDisk forces loadProfile; forceUpdate marks a replay, so error dialogs are skipped;
     * active is updated by core-thread states before it drives the progress bar.
     */
    private void applyConnectionState(ConnectionState status, boolean fromDisk, boolean active, boolean forceUpdate){
		int flags = status.flags;
		if (status.isRestartNeeded(this)) {
			flags |= NEED_TAP_INTERFACE_FLAG;
		}
		// loadProfile runs with CONNECTED_FLAG when the state is replayed from disk, when status
		// flags have bit 8 set, or when the status names a profile. Otherwise only the core-thread
		// active and inactive states reload the form.
		if (fromDisk || (flags & 8) != 0 || status.profileName != null) {
			loadProfile(active, CONNECTED_FLAG | flags, status.profileName);
			setConnectedUi(!InjectorService.isRunning);
		} else if (status.state == R.string.core_thread_active) {
			loadProfile(true, flags, null);
			setConnectedUi(!InjectorService.isRunning);
			active = true;
		} else if (status.state == R.string.core_thread_inactive) {
			loadProfile(false, flags, null);
			setConnectedUi(!InjectorService.isRunning);
			active = false;
		}
		switch (status.state) {
			case R.string.info_msg:
				// "OPEN_URL:" is nine characters long, so substring(9) keeps only what follows;
				// "OPEN_URL:abc" yields "abc". The browser is started only if some activity
				// resolves the intent, which avoids ActivityNotFoundException.
				if (status.detail.startsWith("OPEN_URL:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(status.detail.substring(9)));
					intent.putExtra("com.android.browser.application_id", getPackageName());
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
				}
				break;
			case R.string.tap_not_supported:
				// Skipped during replays from applyCurrentState, so reopening the screen does not
				// show an old error again.
				if (!forceUpdate) {
					showDialog(getStringRes(R.string.tap_unsupported_title), getStringRes(R.string.tap_unsupported_error));
				}
				break;
			case R.string.tun_iface_create:
				if (!forceUpdate) {
					showDialog(getStringRes(R.string.tun_ko_title), getStringRes(R.string.tun_ko_error));
				}
				break;
			case R.string.warn_msg:
				// Marks the warning so the autostart-finish logic at the end restores resumeState
				// instead of closing the activity.
				uiState = ConnectState.WARNING;
				showMessageDialog(getStringRes(R.string.warning_title), status.detail, new ActivityExitRunnable(this, this));
				break;
			case R.string.auth_failed:
				onDisconnected();
				break;
			case R.string.connected:
				disconnectButton.setBackgroundResource(R.drawable.jomarrr);
				mainScrollView.fullScroll(View.FOCUS_UP);
				setConnectedUi(!InjectorService.isRunning);
				break;
			default:
				break;
		}
		// Only statuses with severity 1 or above change the icon and text; a negative iconRes
		// keeps the current icon.
		if (status.severity >= 1) {
			if (status.iconRes >= 0) {
				setStatusIcon(status.iconRes);
			}
			// On connect, the server list is fetched again and the license request is sent again
			// before the connection info is shown.
			if (status.state == R.string.connected) {
				disconnectButton.setBackgroundResource(R.drawable.jomarrr);
				fetchServerList();
				requestAuth();
				showStatusText(status.state);
				if (status.connectionInfo != null) {
					showConnectionInfo(status.connectionInfo);
				}
			} else if (status.detail.length() > 0) {
				showStatus(String.format("%s : %s", getStringRes(status.state), status.detail));
			} else if (this.created && status.state == R.string.disconnected) {
				showStatus("Welcome to " + getString(R.string.app));
			} else {
				showStatusText(status.state);
			}
		}
		setProgress(status.progress, active);
		updateStats();
		// Applies after an autostart connect, when resumeState is not IDLE. With
		// "autostart_finish_on_connect" on, a pending warning puts resumeState back into uiState;
		// otherwise FinishIfIdleRunnable is posted for one second later. With the preference off,
		// resumeState goes back to IDLE.
		if (status.state == R.string.connected && this.resumeState != ConnectState.IDLE) {
			if (this.prefUtil.get_boolean("autostart_finish_on_connect", false)) {
				if (this.uiState == ConnectState.WARNING) {
					this.uiState = resumeState;
				} else {
					new Handler().postDelayed(new FinishIfIdleRunnable(this), 1000);
				}
			} else {
				this.resumeState = ConnectState.IDLE;
			}
		}
	}

    /**
     * Stores the latest deltas in the static TrafficHistory fields. When history is enabled, the
     * oldest sample at index 0 is dropped and the new one appended, so each list keeps its length.
     */
    public void recordTraffic(Long bytesIn, Long bytesOut ) {
        TrafficHistory.latestIn = bytesIn;
        TrafficHistory.latestOut = bytesOut;
        if (TrafficHistory.enabled) {
            TrafficHistory.inHistory.remove(0);
            TrafficHistory.outHistory.remove(0);
            TrafficHistory.inHistory.add(bytesIn);
            TrafficHistory.outHistory.add(bytesOut);
        }
    }

    /**
     * The string resource id serves as both item id and title, which is why onContextItemSelected
     * compares item ids with R.string values. A profile or proxy name travels in the item's intent
     * extra.
     */
    private void addContextItem(ContextMenu contextMenu, int resourceId, boolean enabled,String profileKey){
        MenuItem menuItem = contextMenu.add(0,resourceId,0,resourceId).setEnabled(enabled);
        if (profileKey!=null){
            menuItem.setIntent(new Intent().putExtra("net.openvpn.openvpn.MENU_KEY",profileKey));
        }
    }
    private void resetEditText(EditText field){
    }
    /**
     * Clears both focusable flags along with enabled, so a locked field cannot gain focus by touch
     * either.
     */
    private void setEditEnabled(EditText editText,boolean enabled){
        editText.setEnabled(enabled);
        editText.setFocusable(enabled);
        editText.setFocusableInTouchMode(enabled);
    }
    /**
     * An empty string hides the row and returns false. The value must not be null, since length()
     * is called on it.
     */
    private boolean setInfoRow(String info,int id,int layout){
        boolean visible = info.length() > 0;
        TextView textView = (TextView)findViewById(id);
        View infoRow = findViewById(layout);
        textView.setText(info);
        infoRow.setVisibility(!visible? View.GONE:View.VISIBLE);
        return visible;
    }
    
    /**
     * Spinner position 0 is the "Auto Select Server" entry, so there the name comes from the
     * server at selectedProfileIndex; any JSON error falls through to the steps below. A single
     * profile wins regardless of the spinner, and "UNDEFINED_PROFILE" is returned when nothing
     * else yields a name.
     */
    private String getSelectedProfileName(){
        String name=null;
        ProfileList profileList = this.getProfileList();

        if(profileSpinner.getSelectedItemPosition()==0) {

            try {
                return this.getServerArray().getJSONObject(selectedProfileIndex).getString("Name");
            } catch(Exception ex){}
        }

        if (profileList !=null && profileList.size()>0){
            if (profileList.size()==1){
                name=profileList.get(0).getName();

            }else {
                name=SpinUtil.get_spinner_selected_item(this.profileSpinner);
            }
        }
        if (name == null) {
            name = "UNDEFINED_PROFILE";
        }
        return name;
    }
    /**
     * Returns null when no profile list exists or the base class finds no profile by that name.
     */
    private VpnProfile getSelectedProfile(){
        VpnProfile profile =null;
        ProfileList profileList = getProfileList();
        if(profileList!=null){
            profile=profileList.getProfileByName(getSelectedProfileName());
        }
        return profile;
    }
    /**
     * startConnection reads the pk password and challenge response from these fields before
     * calling this.
     */
    private void clearInputFields(){
        this.usernameEdit.setText("");
        this.pkPasswordEdit.setText("");
        this.passwordEdit.setText("");
        this.challengeResponseEdit.setText("");
    }
    /**
     * Shared by the disconnect button and the auth-failed and connect-failed callbacks. It cancels
     * the pending task, shows the connect button and the disconnected text, and calls
     * setServiceRunning(false).
     */
    private void onDisconnected(){
        this.cancelPendingTask();
        this.setConnectedUi(true);
        this.setServiceRunning(false);
        this.showStatus("Disconnected");

    }
    private void confirmClearData(){
        DialogBuilder alert = new DialogBuilder(OpenVPNClient.this);
        alert.setTitle("Clear Data");
        alert.setMessage("Are you sure you want to Clear App Data?");
        alert.setPositiveButton("Ok", new ClearDataClickListener(this))
                .setNegativeButton("Cancel", null)
                .show();
    }
    /**
     * The same listener serves both buttons and receives which one was pressed, along with the
     * original name and the edited text.
     */
    private void showCreateShortcutDialog(final String profileName) {
        View inflate = getLayoutInflater().inflate(R.layout.create_shortcut_dialog, null);
        final EditText editText = (EditText) inflate.findViewById(R.id.shortcut_name);
        editText.setText(profileName);
        editText.selectAll();
        final DialogInterface.OnClickListener onClickListener = new InputConfirmListener(this, profileName, editText);
        new AlertDialog.Builder(this).
                setTitle(R.string.create_shortcut_title).
                setView(inflate).
                setPositiveButton(R.string.create_shortcut_yes, onClickListener).
                setNegativeButton(R.string.create_shortcut_cancel, onClickListener).
                show();    }
    private void showRenameDialog(final String profileName) {
        View inflate = getLayoutInflater().inflate(R.layout.rename_profile_dialog, null);
        final EditText editText = (EditText) inflate.findViewById(R.id.rename_profile_name);
        editText.setText(profileName);
        editText.selectAll();
        final DialogInterface.OnClickListener onClickListener = new InputSubmitListener(this, profileName, editText);
        new AlertDialog.Builder(this).
                setTitle(R.string.rename_profile_title).
                setView(inflate).
                setPositiveButton(R.string.rename_profile_yes, onClickListener).
                setNegativeButton(R.string.rename_profile_cancel, onClickListener).
                show();    }
    /**
     * The proxy list and name are handed to RemoveProxyListener, which handles both the confirm
     * and the cancel button.
     */
    private void showDeleteProxyDialog(final String proxyName) {
        ProxyList proxyList = getProxyList();
        final DialogInterface.OnClickListener onClickListener = new RemoveProxyListener(this, proxyList, proxyName);
        new AlertDialog.Builder(this).
                setTitle(R.string.proxy_delete_confirm_title).
                setMessage(proxyName).
                setPositiveButton(R.string.proxy_delete_confirm_yes, onClickListener).
                setNegativeButton(R.string.proxy_delete_confirm_cancel, onClickListener).
                show();    }
    /**
     * pendingTask belongs to the base activity and may be null when nothing is in progress.
     */
    private void cancelPendingTask() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel();
        }
    }

   /**
    * Fills the VpnSettings singleton from the chosen server and network, sends the license
    * request, then starts InjectorService with the START action. The server array must not be
    * empty, because Random.nextInt needs a positive bound. A new random index is drawn on every
    * call, but it is used only for auto-select or when the named server is not found.
    */
   private void startVpn() throws JSONException{
        VpnSettings settingsObj = VpnSettings.getInstance(this);
        settingsObj.setServerName((String) profileSpinner.getSelectedItem());
        settingsObj.setCustomTweak(false);
        selectedProfileIndex = new Random().nextInt(this.getServerArray().length());
        // Network spinner items come from the profiles list, so they are JSONObjects; a missing
        // TunnelType throws JSONException to the caller.
        JSONObject network = (JSONObject) networkSpinner.getSelectedItem();
        JSONObject server = findSelectedServer();

        // Position 0 is the auto-select entry, so the random server replaces any match found by
        // name.
        if(profileSpinner.getSelectedItemPosition()==0 || server == null) server = getServerArray().getJSONObject(selectedProfileIndex);

        settingsObj.setSslPort(server.getString("OpenVPNSSLPort"));
        settingsObj.setTcpPort(server.getString("OpenVPNTCPPort"));
        settingsObj.setTunnelType(network.getInt("TunnelType"));
		
			try {
					// SNIHost and Payload are copied only when the network entry has them;
					// otherwise the singleton keeps its earlier values.
					if(network.has("SNIHost"))
						settingsObj.setSniHost(network.getString("SNIHost"));
					if(network.has("Payload"))
						settingsObj.setPayload(network.getString("Payload"));
					if(network.has("ProxySettings")){
						JSONObject proxy = network.getJSONObject("ProxySettings");
						String proxyHost=proxy.getString("Squid");
						settingsObj.setProxyPort(proxy.getString("Port"));
						// Proxy host "Default" or an empty host means the server's own
						// ServerIPHost. For Squid "Default" with Port "8080", the host is the
						// server address and the port is 8080.
						if(proxyHost.contains("Default") || proxyHost.isEmpty()) 
							settingsObj.setProxyHost(server.getString("ServerIPHost"));
						else 
							settingsObj.setProxyHost(proxyHost);
					} else {
						// Networks without ProxySettings use the server address on port 80.
						settingsObj.setProxyHost(server.getString("ServerIPHost"));
						settingsObj.setProxyPort("80");
					}
				} catch(Exception e){ 
					showToast("Start VPN Error: " + e.getMessage());
					return;
					}
					
					requestAuth();
					startService(new Intent(this, InjectorService.class).setAction("START"));
    }
	/**
	 * Linear search for the entry whose "Name" equals the profile spinner's text. It returns null
	 * when nothing matches, as with the auto-select entry.
	 */
	private JSONObject findSelectedServer() throws JSONException {
		JSONObject server = null;
		JSONArray servers = getServerArray();
        for (int i = 0; i < servers.length(); i++) {
            server = servers.getJSONObject(i);
            if (server.getString("Name").equals(SpinUtil.get_spinner_selected_item(this.profileSpinner))) {
                return server;
            }
        }
        return null;
    }

    /**
     * Sends the license request only when both the stored username and password are non-empty.
     * Username, password and device model are URL-encoded; the Android ID is inserted as is. The
     * reply goes to LicenseResponseHandler and errors to ErrorLogger, both asynchronously.
     */
    private void  requestAuth(){
        SharedPreferences preferences = sharedPrefs;
        String string = preferences.getString(KEY_USERNAME, "");
        String password = preferences.getString(KEY_PASSWORD, "");
        if (!string.isEmpty() && !password.isEmpty()) {
            try {
                String uri =
                        String.format("https://vpnapp.example/api/auth.php?username=%s&password=%s&device_id=%s&device_model=%s",
                        URLEncoder.encode(string,
                        "UTF-8"), URLEncoder.encode(
                        password, "UTF-8"), Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID),
                        URLEncoder.encode(Build.MODEL, "UTF-8"));
                TextRequest stringRequest = new TextRequest(uri, new LicenseResponseHandler(this), new ErrorLogger(this));
                RequestQueueManager.getInstance(this).addRequest(stringRequest);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always available
            }
        }
    }
    /**
     * VpnService.prepare returns an intent only while user consent is still needed; the result
     * then arrives in onActivityResult under request code 1. A null intent means consent was
     * already given, so the connection starts at once.
     */
    private void requestVpnPermission() {
        cancelDelayedAction();
        final Intent intent = VpnService.prepare(this);
        if (intent!=null){
            try {
                Log.d(TAG, ("CLI: requesting VPN actor rights"));
                startActivityForResult(intent, ACTIVITY_RESULT_PERMISSION_REQUEST);
            } catch (ActivityNotFoundException e){
                    Log.e(TAG, ("CLI: requesting VPN actor rights failed"), e);
                    showDialog(getStringRes(R.string.vpn_permission_dialog_missing_title),
                            getStringRes(R.string.vpn_permission_dialog_missing_text));

            }
        }else {
            Log.d(TAG, ("CLI: app is already authorized as VPN actor"));
            onVpnPermissionGranted();
        }

    }
    /**
     * Connects the profile chosen by the spinner or the auto-select entry; StatusMessageListener
     * receives the outcome.
     */
    private void onVpnPermissionGranted(){
        connectProfile(getSelectedProfile(),new StatusMessageListener(this));
    }
    /**
     * Must run before initMainUi and before any status update, because those methods dereference
     * these fields. This instance is registered as the click, selection, touch and editor
     * listener, and the profile and proxy controls are also registered for context menus.
     */
    private void bindViews(){
        mainScrollView=(ScrollView) findViewById(R.id.main_scroll_view);
        this.postImportGroup=findViewById(R.id.post_import_help_blurb);
        profileGroup=findViewById(R.id.profile_group);
        proxyGroup=findViewById(R.id.proxy_group);
        serverGroup=findViewById(R.id.server_group);
        usernameGroup=findViewById(R.id.username_group);
        passwordGroup=findViewById(R.id.password_group);
        pkPasswordGroup=findViewById(R.id.pk_password_group);
        challengeGroup=findViewById(R.id.cr_group);
        connectDetailsGroup=findViewById(R.id.conn_details_group);
        statsGroup=findViewById(R.id.stats_group);
		statsExpansionGroup=findViewById(R.id.stats_expansion_group);
		infoGroup=findViewById(R.id.info_group);
		buttonGroup=findViewById(R.id.button_group);
        profileSpinner=(Spinner)findViewById(R.id.profile);
        profileEditButton=(ImageButton)findViewById(R.id.profile_edit);
        proxySpinner=(Spinner)findViewById(R.id.proxy);
        proxyEditButton=(ImageButton)findViewById(R.id.proxy_edit);
        serverSpinner=(Spinner)findViewById(R.id.server);
        challengeText=(TextView)findViewById(R.id.challenge);
        usernameEdit=(EditText)findViewById(R.id.username);
        passwordEdit=(EditText)findViewById(R.id.password);
        pkPasswordEdit=(EditText)findViewById(R.id.pk_password);
        challengeResponseEdit=(EditText)findViewById(R.id.response);
        passwordSaveCheck=(CheckBox)findViewById(R.id.password_save);
        pkPasswordSaveCheck=(CheckBox)findViewById(R.id.pk_password_save);
        statusText=(TextView)findViewById(R.id.status);
        statusIcon=(ImageView)findViewById(R.id.status_icon);
        progressBar=(ProgressBar)findViewById(R.id.progress);
        connectButton=(ImageButton)findViewById(R.id.connect);
        disconnectButton=(ImageButton)findViewById(R.id.disconnect);

        detailsMoreLessText=(TextView)findViewById(R.id.details_more_less);
        lastPacketText=(TextView)findViewById(R.id.last_pkt_recv);
        durationText=(TextView)findViewById(R.id.duration);
        bytesInText=(TextView)findViewById(R.id.bytes_in);
        bytesOutText=(TextView)findViewById(R.id.bytes_out);
        connectButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);
        profileSpinner.setOnItemSelectedListener(this);
        proxySpinner.setOnItemSelectedListener(this);
        serverSpinner.setOnItemSelectedListener(this);
        this.registerForContextMenu(profileSpinner);
        this.registerForContextMenu(proxySpinner);
        findViewById(R.id.conn_details_boxed).setOnTouchListener(this);
        profileEditButton.setOnClickListener(this);
        this.registerForContextMenu(profileEditButton);
        proxyEditButton.setOnClickListener(this);
        this.registerForContextMenu(proxyEditButton);
        usernameEdit.setOnEditorActionListener(this);
        passwordEdit.setOnEditorActionListener(this);
        pkPasswordEdit.setOnEditorActionListener(this);
        challengeResponseEdit.setOnEditorActionListener(this);
        groupViews = new View[]{this.challengeGroup, this.passwordGroup, this.pkPasswordGroup, this.usernameGroup};
        editViews = new EditText[]{this.challengeResponseEdit, this.passwordEdit, this.pkPasswordEdit, this.usernameEdit};
    }
    /**
     * Rebuilds the form for a profile and records the connected state. The profile is chosen in
     * this order: the current profile when connected, then a named or autostart override, then the
     * spinner or saved preference, then the first profile, and finally the auto-select server.
     * When an autostart profile was consumed and no field needs input, the VPN is started at the
     * end.
     */
    private void loadProfile(boolean connected,int flags,String profileName){
        String profileKey;
        int autostart=0;
        cancelDelayedAction();
        // Rebuilds when CONNECTED_FLAG is set or the connected state differs from running. With
        // running false and connected true, flags of 0 still rebuild; with both true and flags of
        // 0, only running is assigned below.
        if (0!=(flags&CONNECTED_FLAG)||(!connected?this.running:!this.running)){
            clearInputFields();
            // An autostart profile is used only while disconnected, and it is consumed once here.
            if (connected||this.autostartProfile==null){
                profileKey=profileName;
            }else{
                profileKey=this.autostartProfile;
                this.autostartProfile =null;
                autostart=1;
            }
            ProfileList profileList = this.getProfileList();
            EditText clearText=null;
            VpnProfile profile=null;
            if (profileList!=null&&profileList.size()>0){
                ProfileSource located=ProfileSource.DEFAULT;
                List createSpinnerList = new ArrayList();
                if (createSpinnerList.size() > 0) {
                    createSpinnerList.clear();
                }
                // The auto-select entry comes first, so spinner position 0 means auto-select and
                // each profile name sits one position later.
                createSpinnerList.add("Auto Select Server");
                String[] keys = profileList.getProfileNames();
                for (int i = 0; i < keys.length; i++) {
                    createSpinnerList.add(keys[i]);
                }
                String[] spinerList = (String[]) createSpinnerList.toArray(new String[createSpinnerList.size()]);
                SpinUtil.show_spinner(this, this.profileSpinner, spinerList);
                if (connected){
                    located=ProfileSource.CURRENT;
                    profile=this.getCurrentProfile();
                }
                if (profile==null&&profileKey!=null) {
                    located=ProfileSource.OVERRIDE;
                    profile=profileList.getProfileByName(profileKey);
                    if (profile==null){
                        Log.d(TAG, ("CLI: profile override not found"));
                        // A missing override name cancels the autostart, and the choice falls
                        // through to the spinner or saved preference.
                        autostart=0;
                    }
                }
                if (profile==null){
                    if ((SPINNER_FLAG&flags)!=0){
                        located=ProfileSource.SPINNER;
                        profile=profileList.getProfileByName(SpinUtil.get_spinner_selected_item(this.profileSpinner));
                    }else{
                        located=ProfileSource.SAVED;
                        profile=profileList.getProfileByName(this.prefUtil.get_string("profile"));
                    }
                }
                
				if (profile==null){
                    located=ProfileSource.FIRST;
                    profile=profileList.get(0);
                }
				
				// With the spinner on auto-select, the server at selectedProfileIndex replaces the
				// choice unless an override named the profile. Any JSON error leaves the earlier
				// choice.
				if(profileSpinner.getSelectedItemPosition()==0 && located!=ProfileSource.OVERRIDE) {
					try {
						profile=profileList.getProfileByName(getServerArray().getJSONObject(selectedProfileIndex).getString("Name"));
					} catch(Exception ex){};
				}               
				
				// The chosen name is saved as "profile" unless it was read from that preference or
				// a restart is pending.
				if (located!=ProfileSource.SAVED&&(NEED_TAP_INTERFACE_FLAG&flags)==0){
					prefUtil.set_string("profile",profile.getName());
					this.refreshProfile(true);
                }
                if (located==ProfileSource.OVERRIDE){
                    SpinUtil.set_spinner_selected_item(this.profileSpinner, profile.getName());
                }
                this.profileGroup.setVisibility(View.VISIBLE);
                // While connected, the profile spinner is disabled and its edit button hidden.
                this.profileSpinner.setEnabled(!connected);
                this.profileEditButton.setVisibility(connected?View.GONE:View.VISIBLE);
            }else{
                this.profileGroup.setVisibility(View.GONE);
            }
            if (profile!=null){
                if ((CONNECTED_FLAG&flags)!=0){
                    profile.resetDynamicChallenge();
                }
                if (!connected&&(DISABLE_SERVER_OPTION &flags)!=0){
                    this.postImportGroup.setVisibility(View.VISIBLE);
                }else if (connected){
                    this.postImportGroup.setVisibility(View.GONE);
                }
                ProxyList proxyList = getProxyList();
                // The proxy spinner appears only while disconnected and when at least one proxy
                // exists; the enabled proxy is preselected.
                if (!connected&&proxyList.size()>0){
                    SpinUtil.show_spinner(this, this.proxySpinner, proxyList.get_name_list(true));
                    String enabledProxy = proxyList.get_enabled(true);
                    if (enabledProxy!=null){
                        SpinUtil.set_spinner_selected_item(this.proxySpinner,enabledProxy);
                    }
                    this.proxyGroup.setVisibility(View.VISIBLE);
                }else{
                    this.proxyGroup.setVisibility(View.GONE);
                }
                if (!connected&&profile.hasServerList()){
                    SpinUtil.show_spinner(this, this.serverSpinner, profile.getServerList().getServerNames());
                    // The server chosen for each profile is stored under that profile's "server"
                    // key and preselected here.
                    String savedServer = this.prefUtil.get_string_by_profile(profile.getName(), "server");
                    if (savedServer != null) {
                        SpinUtil.set_spinner_selected_item(this.serverSpinner, savedServer);
                    }
                    this.serverGroup.setVisibility(View.VISIBLE);
                }else {
                    this.serverGroup.setVisibility(View.GONE);
                }
                if (connected){
                    this.usernameGroup.setVisibility(View.GONE);
                    this.pkPasswordGroup.setVisibility(View.GONE);
                    this.passwordGroup.setVisibility(View.GONE);
                }else {
                    boolean usernameLocked = profile.isUsernameLocked();
                    boolean autologin = profile.isAutologin();
                    boolean pkPasswordRequired = profile.isPkPasswordRequired();
                    boolean dynamicChallenge = profile.hasDynamicChallenge();
                    // This reduces to (autologin and not usernameLocked) or dynamicChallenge. With
                    // autologin and a locked username but no dynamic challenge, the group is shown
                    // holding the locked name.
                    if (autologin && (!autologin || !usernameLocked) || dynamicChallenge){
                        this.usernameGroup.setVisibility(View.GONE);
                    }else {
                        if (usernameLocked){
                            this.usernameEdit.setText(profile.getUsername());
                            this.setEditEnabled(this.usernameEdit,false);
                        }else {
                            this.setEditEnabled(this.usernameEdit,true);
                            String savedUsername = this.prefUtil.get_string_by_profile(profile.getName(),"username");
                            if (savedUsername!=null){
                                this.usernameEdit.setText(savedUsername);
                            }else if (clearText==null){
                                // clearText records the first field left empty, in the order
                                // username, pk password, password, challenge response. Any such
                                // field cancels the autostart later.
                                clearText=this.usernameEdit;
                            }
                        }
                        this.usernameGroup.setVisibility(View.VISIBLE);
                    }
                    if (pkPasswordRequired){
                        // The saved pk password is restored only when that profile's
                        // "pk_password_save" flag is true.
                        boolean booleanByProfile = this.prefUtil.get_boolean_by_profile(profile.getName(), "pk_password_save",false);
                        String pkPassword=null;
                        this.pkPasswordGroup.setVisibility(View.VISIBLE);
                        this.pkPasswordSaveCheck.setChecked(booleanByProfile);
                        if (booleanByProfile){
                            pkPassword=this.passwordUtil.get("pk", profile.getName());
                        }
                        if (pkPassword!=null){
                            this.pkPasswordEdit.setText(pkPassword);
                        }else if (clearText==null){
                            clearText=this.pkPasswordEdit;
                        }
                    }else {
                        this.pkPasswordGroup.setVisibility(View.GONE);
                    }
                    if (!autologin&&!dynamicChallenge){
                        boolean passwordSaveAllowed = profile.isPasswordSaveAllowed();
                        String auth_password;
                        auth_password = null;
                        // The save box shows checked only if the profile allows saving and the
                        // per-profile flag is set; it is disabled otherwise.
                        boolean booleanByProfile = passwordSaveAllowed&&
                                this.prefUtil.get_boolean_by_profile(profile.getName(),"auth_password_save",false);
                        this.passwordGroup.setVisibility(View.VISIBLE);
                        this.passwordSaveCheck.setEnabled(passwordSaveAllowed);
                        this.passwordSaveCheck.setChecked(booleanByProfile);
                        if (booleanByProfile){
                            auth_password=this.passwordUtil.get("auth", profile.getName());
                        }
                        if (auth_password!=null){
                            this.passwordEdit.setText(auth_password);
                        }else if (clearText==null){
                            clearText=this.passwordEdit;
                        }
                    }else{
                        this.passwordGroup.setVisibility(View.GONE);
                    }
                }
                if (!connected&&!profile.isAutologin()&&profile.hasStaticChallenge()){
                    this.challengeGroup.setVisibility(View.VISIBLE);
                    ChallengeInfo challenge = profile.getStaticChallenge();
                    this.challengeText.setText(challenge.getText());
					this.challengeText.setVisibility(View.VISIBLE);
					// Echoed challenges show their response as plain single-line text; non-echoed
					// ones mask it like a password.
					if(challenge.isResponseRequired()) {
						if (challenge.isEcho()) {
							this.challengeResponseEdit.setTransformationMethod(SingleLineTransformationMethod.getInstance());
						} else {
							this.challengeResponseEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
						}
						this.challengeResponseEdit.setVisibility(View.VISIBLE);
						if (clearText == null) {
							clearText = this.challengeResponseEdit;
						}
					} else {
						this.challengeResponseEdit.setVisibility(View.GONE);
					}
					
					// A profile with a dynamic challenge passes its challenge text to
					// clearProfilesAndRestart, which deletes the .ovpn files, saves the text as
					// config and relaunches the app.
					if(profile.hasDynamicChallenge()) clearProfilesAndRestart(profile.getDynamicChallenge());
				}else{
                    this.challengeGroup.setVisibility(View.GONE);
				}
				
				buttonGroup.setVisibility(View.VISIBLE);
                if (connected) {
                    this.connectDetailsGroup.setVisibility(View.VISIBLE);
                } else {
                    this.connectDetailsGroup.setVisibility(View.GONE);
                }
                // Autostart is cancelled when some field still needs input, so an incomplete form
                // never starts a connection by itself.
                if (clearText != null) {
                    autostart = 0;
                }
                resetEditText(clearText);
            } else {
                this.postImportGroup.setVisibility(View.GONE);
                this.proxyGroup.setVisibility(View.GONE);
                this.serverGroup.setVisibility(View.GONE);
                this.usernameGroup.setVisibility(View.GONE);
                this.pkPasswordGroup.setVisibility(View.GONE);
                this.passwordGroup.setVisibility(View.GONE);
                this.challengeGroup.setVisibility(View.GONE);
                this.connectDetailsGroup.setVisibility(View.GONE);
				buttonGroup.setVisibility(View.GONE);
                setStatusIcon(R.drawable.info);
                showStatusText(R.string.no_profiles_loaded);
            }
            // Stats refresh only while connected.
            if (connected) {
                startStatsUpdates();
            } else {
                stopStatsUpdates();
            }
        }
        // Updated on every call, even when the rebuild above was skipped.
        this.running = connected;
        // Sets PERMISSION_NEEDED before starting, so cancelling the VPN consent dialog in
        // onActivityResult finishes the activity.
        if (autostart != 0 && !connected) {
            this.resumeState = ConnectState.PERMISSION_NEEDED;
            try {
                startVpn();
            } catch (JSONException ex) {
                showToast("Start VPN Error: " + ex.getMessage());
            }
        }
    }
    private void setStatusIcon(int resId){statusIcon.setImageResource(resId);}
    /**
     * Callers pass !InjectorService.isRunning, so the connect and disconnect buttons follow the
     * service flag. The network and profile spinners can be changed only while idle.
     */
    private void setConnectedUi(boolean idle){
        if (idle){
            this.disconnectButton.setVisibility(View.GONE);
            this.connectButton.setVisibility(View.VISIBLE);
        }else {
            this.disconnectButton.setVisibility(View.VISIBLE);
            this.connectButton.setVisibility(View.GONE);
        }
        networkSpinner.setEnabled(idle);
        this.profileSpinner.setEnabled(idle);
    }
    private void showStatusText(int resId){
        this.statusText.setVisibility(View.VISIBLE);
        if (getString(resId).contains("127.0.0.1")){
            
        }else{
            this.statusText.setText(resId);
        }
    }
    private void showStatus(String message){
		statusText.setVisibility(View.VISIBLE);
        // Same filter as showStatusText, applied to plain strings.
        if (!message.contains("127.0.0.1")){
            statusText.setText(message);
        }
    }
    /**
     * Thresholds are decimal, but divisors are binary. For example, 1,500,000 reaches the MB
     * branch and prints "1.43 MB", 1,500 prints "1.46 KB", and 999 prints "999" with no unit.
     */
    private static String formatBytes(long bytes){
        float value = bytes;
        String unit;
        float divisor;
        if (value >= 1E12F) {
            unit = "TB";
            divisor = 1.0995116E12F;
        } else if (value >= 1E09F) {
            unit = "GB";
            divisor = 1.0737418E09F;
        } else if (value >= 1E06F) {
            unit = "MB";
            divisor = 1.048576E06F;
        } else {
            if (!(value >= 1000.0F)) {
                return String.format("%.0f", value);
            }
            unit = "KB";
            divisor = 1024.0F;
        }
        return String.format("%.2f %s", value / divisor, unit);
    }
    /**
     * Reads a file from the app's files directory and joins its lines with '\n', leaving a
     * trailing newline. On IOException it returns whatever was read, so a missing file yields an
     * empty string.
     */
    private String readAppFile(String fileName, String defValue){
        StringBuilder builder = new StringBuilder();
        try {
            String path = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + fileName;
            File file = new File(path);
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line);
                Log.i("Test", "text : " + builder + " : end");
                builder.append('\n');
            }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }
    /**
     * Ages are in seconds: 3600 or more reads as over an hour, and 120 to 3599 shows whole
     * minutes, so 150 shows 2. Values 2 to 119 show seconds, 1 and 0 have their own strings, and
     * negative ages give an empty string.
     */
    private String formatLastPacketAge(int lastPacketAge){
        if(lastPacketAge>=3600){
            return getStringRes(R.string.lpr_gt_1_hour_ago);
        }else if (lastPacketAge>=120){
            return String.format(getStringRes(R.string.lpr_gt_n_min_ago),lastPacketAge/60);
        }else if (lastPacketAge>=2){
            return String.format(getStringRes(R.string.lpr_n_sec_ago),lastPacketAge);
        }else if(lastPacketAge==1){
            return getStringRes(R.string.lpr_1_sec_ago);
        }else if (lastPacketAge==0){
            return getStringRes(R.string.lpr_lt_1_sec_ago);
        }else {
            return "";
        }
    }
    /**
     * Acts only after both CREATED and STARTED. Removing the extra means each intent is handled
     * once. While inactive, a known profile is queued and true is returned so the caller rebuilds
     * the form. While active with a different current profile, the name is queued and
     * setServiceRunning(false) is called; true is returned only in the first case.
     */
    private boolean handleAutostart(boolean active) {
        if ((lifecycleFlags & (CREATED | STARTED)) == (CREATED | STARTED)) {
            Intent intent = getIntent();
            String stringExtra = intent.getStringExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME");
            if (stringExtra != null) {
                this.autostartProfile = null;
                Log.d(TAG, String.format("CLI: autostart: %s", stringExtra));
				intent.removeExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME");
					if (!active) {
						ProfileList profiles = getProfileList();
						if (profiles == null || profiles.getProfileByName(stringExtra) == null) {
							showDialog(getStringRes(R.string.profile_not_found), stringExtra);
						} else {
							this.autostartProfile = stringExtra;
							return true;
						}
					} else if (!getCurrentProfile().getName().equals(stringExtra)) {
						this.autostartProfile = stringExtra;
						setServiceRunning(false);
					}
            }
        }
        return false;
    }

    /**
     * The username and password come from the stored KEY_USERNAME and KEY_PASSWORD preferences,
     * not the edit fields; the pk password and challenge response come from the form. A hidden
     * group contributes null. Values are read before clearInputFields empties the form, then
     * passed to submitConnectIntent along with the protocol, IPv6, timeout and compression
     * preferences.
     */
    private void startConnection(String alias) {
        String username = sharedPrefs.getString(KEY_USERNAME, "");
        prefUtil.set_string("n_username", username);
        // The save box is forced on, so the auth password below is always stored for the profile.
        passwordSaveCheck.setChecked(true);
        String proxyName = null;
        String serverName = null;
        String authUsername = null;
        String authPassword = null;
        String pkPassword = null;
        String response = null;
        boolean savePassword = false;
        String profileName = getSelectedProfileName();
        if (proxyGroup.getVisibility() == View.VISIBLE) {
            ProxyList proxyList = getProxyList();
            if (proxyList != null) {
                proxyName = proxyList.get_enabled(false);
            }
        }
        if (serverGroup.getVisibility() == View.VISIBLE) {
            serverName = SpinUtil.get_spinner_selected_item(serverSpinner);
        }
        if (pkPasswordGroup.getVisibility() == View.VISIBLE) {
            pkPassword = pkPasswordEdit.getText().toString();
            boolean savePkPassword = pkPasswordSaveCheck.isChecked();
            prefUtil.set_boolean_by_profile(profileName, "pk_password_save", savePkPassword);
            if (savePkPassword) {
                passwordUtil.set("pk", profileName, pkPassword);
            } else {
                passwordUtil.remove("pk", profileName);
            }
        }
        if (usernameGroup.getVisibility() == View.VISIBLE) {
            authUsername = sharedPrefs.getString(KEY_USERNAME, "");
            if (authUsername.length() > 0) {
                prefUtil.set_string_by_profile(profileName, "username", authUsername);
            }
        }
        if (passwordGroup.getVisibility() == View.VISIBLE) {
            authPassword = sharedPrefs.getString(KEY_PASSWORD, "");
            savePassword = passwordSaveCheck.isChecked();
            prefUtil.set_boolean_by_profile(profileName, "auth_password_save", savePassword);
            if (savePassword) {
                passwordUtil.set("auth", profileName, authPassword);
            } else {
                passwordUtil.remove("auth", profileName);
            }
        }
        if (challengeGroup.getVisibility() == View.VISIBLE) {
            response = challengeResponseEdit.getText().toString();
        }
        clearInputFields();
        String vpnProto = prefUtil.get_string("vpn_proto");
        String ipv6 = prefUtil.get_string("ipv6");
        String connTimeout = prefUtil.get_string("conn_timeout");
        String compressionMode = prefUtil.get_string("compression_mode");
        clearStats();
        submitConnectIntent(profileName, serverName, vpnProto, ipv6, connTimeout, authUsername, authPassword, savePassword,
                pkPassword, response, alias, compressionMode, proxyName, null, null, true,
                getGuiVersion("net.openvpn.connect.android"));
    }

    /**
     * Live updates pass fromDisk and forceUpdate as false, so the TAP and TUN error dialogs can
     * appear.
     */
    @Override 
	public void onConnectionState(ConnectionState status) {
        this.applyConnectionState(status, false, this.isActive(), false);
    }
    /**
     * Deletes each .ovpn file, saves the new config and relaunches. A null directory listing or
     * any other failure ends in the toast, and the relaunch does not happen.
     */
    @Override
    public void clearProfilesAndRestart(String config) {
		try {
		File[] files = getFilesDir().listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.getAbsolutePath().endsWith(".ovpn")) {
                file.delete();
            }
        }
        settings.saveConfig(config);
		restartApp();
		} catch (Exception e){
			showToast("Error deleting old files");
		}
    }
		
	public void account(View view){
		startActivity(new Intent(this, Login.class));	
	}

    /**
     * Wraps the current intent as an immutable PendingIntent; FLAG_CANCEL_CURRENT replaces any
     * earlier one with the same request code.
     */
    @Override
    public PendingIntent createActivityIntent(int requestCode) {
        Intent intent = getIntent();
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    @Override 
    public void onTunnelReady() {
    }
    /**
     * Authentication and connection failures both reset the form the same way as the disconnect
     * button.
     */
    @Override 
	public void onAuthFailed(String message) {
        this.onDisconnected();

    }
    @Override 
	public void onConnectFailed(String message) {
        this.onDisconnected();
    }
    @Override 
	public void onLogLine(String line) {

    }
    
    /**
     * Marks the service as bound, checks for an autostart (its return value is ignored here), then
     * replays the stored connection state into the form.
     */
    @Override 
	public void onPostBind() {
        Log.d(TAG, ("CLI: post bind"));
        this.lifecycleFlags |= CREATED;
		handleAutostart(isActive());
        applyCurrentState();
    }
	
	/**
	 * Bundled entries are added first and downloaded ones second, but the sort then orders them by
	 * comparator alone. Any exception shows a toast and can leave the list partly filled.
	 */
	public void loadProfiles(){
		try {
			if(profiles.size()>0) profiles.clear();
			JSONArray bundledServers = this.getBundledServers();
			for (int x = 0; x < bundledServers.length(); ++x) {
				profiles.add(bundledServers.getJSONObject(x));
			}
			JSONArray downloadedServers = this.getDownloadedServers();
			for (int x = 0; x < downloadedServers.length(); ++x) {
				profiles.add(downloadedServers.getJSONObject(x));
			}
			Collections.sort(this.profiles, profileOrder());
			this.profileAdapter.notifyDataSetChanged();
		 } catch (Exception e) {
			showToast(e.getMessage());
		}
	}

    public void writeDefaultProfiles() {
		try {
			File[] files = this.getFilesDir().listFiles();
			for (int i = 0; i < files.length; ++i) {
				final File file = files[i];
				if (file.getAbsolutePath().toLowerCase().endsWith(".ovpn")) {
					file.delete();
				}
			}
			final ProfileParser profileParser = new ProfileParser();
			profileParser.parse(new InputStreamReader(this.getResources().openRawResource(R.raw.config)));
			final VpnConfig vpnConfig = profileParser.getConfig();
			JSONArray servers = this.getServerArray();
			for (int x = 0; x < servers.length(); ++x) {
				JSONObject server = servers.getJSONObject(x);
				String Name = server.getString("Name");
				String ServerIPHost = server.getString("ServerIPHost");
				String OpenVPNTCPPort = server.getString("OpenVPNTCPPort");
				// The same template object is reused, so each file differs only in the fields set
				// in this loop.
				RemoteEntry remoteEntry = vpnConfig.remotes[0];
				remoteEntry.host = ServerIPHost;
				remoteEntry.port = OpenVPNTCPPort;
				remoteEntry.useProxy = true;
                String proxy = "127.0.0.1 8989";
				remoteEntry.proxyOptions = String.format("http-retry 1\nhttp-rertry-max 3\nhttp-proxy %s", proxy);
				final String fileName = String.format("%s.ovpn", URLEncoder.encode(Name, "UTF-8"));
				final String configText = vpnConfig.toConfigText(this, true);
				final File file = new File(this.getFilesDir(), fileName);
				try (OutputStream out = new FileOutputStream(file)) {
					out.write(configText.getBytes());
					out.flush();
				}
			}
		} catch (Exception e) {
			showToast("Server Error: " + e.getMessage());
		}
    }
	
	/**
	 * The toast appears only when the user asked for the check from the menu.
	 */
	@Override
	public void onNoUpdate(String ver){
		final DialogBuilder dialog = new DialogBuilder(this);
		dialog.setTitle("No Update");
		dialog.setMessage("Sorry there's no Update Available. Your current Server Version is " + ver);
		dialog.setPositiveButton("Ok", null);
		if (updateRequested) {
            showToast("Already updated!");
        }
	}
	
	@Override
	public void onUpdateMessage(String message){}
	/**
	 * Expects a year-month-day string, optionally followed by a space and more text, which is
	 * dropped. Calendar months start at 0, hence the minus one. The time of day is kept from now,
	 * so a date three days ahead gives 3, and a past date gives a negative count.
	 */
	private String formatDaysLeft(String daysLeft){
        if(daysLeft.contains(" ")){
            daysLeft = daysLeft.split(" ")[0];
        }
		String[] split = daysLeft.split("-");
		Calendar date = Calendar.getInstance();
		long now = date.getTimeInMillis();
		date.set(Integer.valueOf(split[0]), Integer.valueOf(split[1]) - 1, Integer.valueOf(split[2]));
		long val = (long)((date.getTimeInMillis() - now) / (1000 * 60 * 60 * 24));
        return String.format("%s Days Left", val);
    }
	
	/**
	 * Results arrive through onNoUpdate, onUpdateMessage and onExpireDate on this instance.
	 */
	public void checkForUpdates(){
			UpdateChecker updateChecker = new UpdateChecker( this);
			updateChecker.setUrl("https://vpnapp.example/updater/UPDATE_KEY");
        	updateChecker.setListener(this);
       	 	updateChecker.check();
	}	
	/**
	 * customTweakEdit is null until showCustomTweakDialog has run once.
	 */
	@Override
	public void setTweakText(String txt){customTweakEdit.setText(txt);}
	
	@Override
	public void onExpireDate(String exp){
		// Skips the update when the view has not been bound yet.
		if(expireDateText==null) return;
		// "none" is shown as is. Any other value becomes a days-left text, which is shown and
		// saved under "ExpireDate".
		if(exp.equals("none")){
			expireDateText.setText("none");
			} else {
				expireDateText.setText(formatDaysLeft(exp));
				prefsEditor.putString("ExpireDate",formatDaysLeft(exp)).apply();
				}		
	}
    
    /**
     * Asks for VPN consent first, then lets the base activity handle the request.
     */
    @Override 
	public void onRequestPermission() {
        this.requestVpnPermission();
        super.onRequestPermission();
    }

    /**
     * Consent granted connects the selected profile. A cancel during PERMISSION_NEEDED finishes
     * the activity. A cancel during RESUME asks once more after switching to PERMISSION_NEEDED, so
     * a second cancel finishes. Import results pass their chosen path on, and unknown codes go to
     * the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, String.format("CLI: onActivityResult request=%d result=%d", requestCode, resultCode));
        switch (requestCode) {
            case ACTIVITY_RESULT_PERMISSION_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    onVpnPermissionGranted();
                    return;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (this.resumeState == ConnectState.PERMISSION_NEEDED) {
                        finish();
                        return;
                    } else if (this.resumeState == ConnectState.RESUME) {
                        this.resumeState = ConnectState.PERMISSION_NEEDED;
                        this.requestVpnPermission();
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case ACTIVITY_RESULT_IMPORT_PROFILE:
                if (resultCode == Activity.RESULT_OK) {
                    String stringExtra = data.getStringExtra("RESULT_PATH");
                    Log.d(TAG, String.format("CLI: IMPORT_PROFILE: %s", stringExtra));
                    importProfile(stringExtra);
                    return;
                }
                return;
            case ACTIVITY_RESULT_IMPORT_PKCS12:
                if (resultCode == Activity.RESULT_OK) {
                    String stringExtra = data.getStringExtra("RESULT_PATH");
                    Log.d(TAG, String.format("CLI: IMPORT_PKCS12: %s", stringExtra));
                    importPkcs12(stringExtra);
                    return;
                }
                return;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
    }

    private void importProfile(String path){
        try {
            File file = new File(path);
            if (file.getPath().endsWith(".ovpn")) {
                ProfileParser profileParser = new ProfileParser();
                profileParser.parse(new InputStreamReader(new FileInputStream(path)));
                VpnConfig vpnConfig = profileParser.getConfig();
                vpnConfig.fileName = file.getName();
				if(vpnConfig.remotes[0].useProxy){
					vpnConfig.remotes[0].proxyOptions = "http-proxy-retry 1\nhttp-proxy 127.0.0.1 8989";
				}
                String fileName = vpnConfig.fileName;
                String profileText = String.format("imported\n%s", vpnConfig.toConfigText(this, false));
                if (getProfileStore() != null) {
                    getProfileStore().addProfile(fileName, profileText);
                }
				showToast("Import Success!");
            }
        } catch (Exception e) {
            showToast("Import Profile Error: " + e.getMessage());
        }
    }

    /**
     * Installs a process-wide uncaught-exception handler. Preferences are created before
     * initDefaultPreferences, and views are bound before initMainUi uses them; profiles and
     * proxies are set up last.
     */
    @Override
    public void onCreate(Bundle bundle) {
		AppSignatureGuard.verify(this, "com.aide.ui.fagmmmu");
        super.onCreate(bundle);
		
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
        Log.d(TAG, String.format("CLI: onCreate intent=%s", getIntent().toString()));
        setContentView(R.layout.form);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = sharedPrefs.edit();
		prefUtil = new PrefUtil(PreferenceManager.getDefaultSharedPreferences(this));
        passwordUtil=new PasswordUtil(PreferenceManager.getDefaultSharedPreferences(this));
        this.initDefaultPreferences(this.prefUtil);
        this.created=true;
        bindViews();
		initMainUi();
		requestAuth();
		initProfiles();
		initProxies();
   
    }

	/**
	 * Builds menus only while no VPN is active. Change profile is enabled when the spinner holds
	 * more than one entry; the auto-select entry counts, so a single profile already gives 2. Edit
	 * and delete for proxies are disabled when the enabled proxy is the none entry.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        Log.d(TAG, ("CLI: onCreateContextMenu"));
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        int id = view.getId();
        if (!isActive() && (id == R.id.profile || id == R.id.profile_edit)) {
            VpnProfile selectedProfile = getSelectedProfile();
            boolean canChange=false;
            if (selectedProfile != null) {
                String profileName = selectedProfile.getName();
                contextMenu.setHeaderTitle(profileName);
                if (SpinUtil.get_spinner_count(this.profileSpinner) > 1) {
                    canChange = true;
                }
                addContextItem(contextMenu, R.string.profile_context_menu_change_profile, canChange, null);
                addContextItem(contextMenu, R.string.profile_context_menu_create_shortcut, true, profileName);
                addContextItem(contextMenu, R.string.profile_context_menu_delete, selectedProfile.isDeletable(), profileName);
                addContextItem(contextMenu, R.string.profile_context_menu_rename, selectedProfile.isRenameable(), profileName);
                addContextItem(contextMenu, R.string.profile_context_forget_creds, true, profileName);
            } else {
				contextMenu.setHeaderTitle(R.string.profile_context_none_selected);
            }
			addContextItem(contextMenu,R.string.profile_context_cancel, true, null);
        } else if (!isActive() && (id == R.id.proxy || id == R.id.proxy_edit)) {
            ProxyList proxyList = getProxyList();
            if (proxyList != null) {
                String enabled = proxyList.get_enabled(true);
                boolean isNone = proxyList.is_none(enabled);
                contextMenu.setHeaderTitle(enabled);
                addContextItem(contextMenu, R.string.proxy_context_change_proxy, SpinUtil.get_spinner_count(this.proxySpinner) > 1, null);
                addContextItem(contextMenu, R.string.proxy_context_edit, !isNone, enabled);
                addContextItem(contextMenu, R.string.proxy_context_delete, !isNone, enabled);
                addContextItem(contextMenu,R.string.proxy_context_forget_creds, proxyList.has_saved_creds(enabled), enabled);
            } else {
				contextMenu.setHeaderTitle(R.string.proxy_context_none_selected);
            }
			addContextItem(contextMenu,R.string.proxy_context_cancel, true, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Cleanup runs before the base class tears down its own state.
     */
    @Override 
	public void onDestroy() {
        cleanupOnDestroy();
        Log.d(TAG, ("CLI: onDestroy called"));
        super.onDestroy();
    }

    /**
     * A profile selection rebuilds the form with the spinner as source, and a proxy selection
     * saves the enabled proxy. A server selection is stored under the profile spinner's current
     * text, and a network selection saves its index.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        cancelDelayedAction();
        int selectedItemId = adapterView.getId();
        if (selectedItemId == R.id.profile) {
            loadProfile(isActive(), CONNECTED_FLAG | SPINNER_FLAG, null);
        } else if (selectedItemId == R.id.proxy) {
            ProxyList proxyList = getProxyList();
            if (proxyList != null) {
                proxyList.set_enabled(SpinUtil.get_spinner_list_item(this.proxySpinner, position));
                proxyList.save();
                this.refreshProfile(true);
            }
        } else if (selectedItemId == R.id.server) {
            this.prefUtil.set_string_by_profile(SpinUtil.get_spinner_selected_item(this.profileSpinner), "server", SpinUtil.get_spinner_list_item(this.serverSpinner, position));
			this.refreshProfile(true);
        }else if (selectedItemId == R.id.networks) {
            prefsEditor.putInt(KEY_SELECTED_NETWORK,position).apply();
        }
    }

    /**
     * Returns true for every editor action, so none of the four fields passes the action on.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		return true;
    }

    /**
     * Keeps the newest intent so handleAutostart later reads its autostart extra.
     */
    @Override 
	public void onNewIntent(Intent intent) {
        Log.d(TAG, String.format("CLI: onNewIntent intent=%s", intent.toString()));
        setIntent(intent);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        
    }

    /**
     * Handles custom tweak, update check and clear data; any other item goes to the base class.
     */
    @Override 
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_custom_tweak) {
            showCustomTweakDialog();
            handled = true;
		} else if (itemId == R.id.menu_update) {
			updateRequested = true;
            showToast("Checking Updates");
			checkForUpdates();
            handled = true;
        }else if (itemId == R.id.menu_clear_data) {
            confirmClearData();
            handled = true;
        }else{
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

	/**
	 * An empty results array, as when the request is interrupted, is ignored. For codes 2 and 3
	 * the file chooser opens only if storage read access was granted. Code 99 shows a toast for
	 * each denied permission.
	 */
	@Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        if (grantResults.length!=0){
            switch (code){
                case ACTIVITY_RESULT_IMPORT_PROFILE:
                case ACTIVITY_RESULT_IMPORT_PKCS12:
                    for (int i = 0; i < grantResults.length; i++) {
                        if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
                            if (grantResults[i]==PackageManager.PERMISSION_GRANTED){
                                showSelectHint(code);
                            }
                        }
                    }
                return;
				case 99:
				if (grantResults.length > 0) {
					for (int i = 0; i < grantResults.length; i++){
						if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
							showToast("You need to Grant the permission to use Offline update");
						}
					}
				}
				break;
				default:
            break;
            }
        }
    }

    /**
     * Opens the file chooser with the hint that matches the import request code.
     */
    private void showSelectHint(int requestCode){
        switch (requestCode){
            case ACTIVITY_RESULT_IMPORT_PROFILE:
                openChooser(ACTIVITY_RESULT_IMPORT_PROFILE,R.string.select_profile);
            break;
            case ACTIVITY_RESULT_IMPORT_PKCS12:
                openChooser(ACTIVITY_RESULT_IMPORT_PKCS12,R.string.select_pkcs12);
                break;
        }
    }

    /**
     * The server list is fetched again each time the screen returns to the foreground.
     */
    @Override
    public void onResume() {
		fetchServerList();
		super.onResume();
    }

    /**
     * Marks the activity as started. PERMISSION_NEEDED becomes RESUME, so a cancelled consent
     * dialog asks again instead of closing. Stats restart when active, and a queued autostart
     * rebuilds the form.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, ("CLI: onStart"));
        this.lifecycleFlags|=STARTED;
        if (this.resumeState==ConnectState.PERMISSION_NEEDED) {
            this.resumeState =ConnectState.RESUME;
        }
        boolean active = this.isActive();
        if (active){
           this.startStatsUpdates();
        }
        if (this.handleAutostart(active)) {
            loadProfile(active, CONNECTED_FLAG, null);
        }
    }
    
    /**
     * Stats stop while the screen is hidden; onStart restarts them.
     */
    @Override 
	public void onStop() {
        Log.d(TAG, ("CLI: onStop"));
        this.stopStatsUpdates();
        super.onStop();
    }

    /**
     * Each ACTION_DOWN on the details box flips "expand_stats" and redraws the section; returning
     * true consumes that touch.
     */
    @Override 
	public boolean onTouch(View view, MotionEvent motionEvent) {
		boolean handled = false;
		boolean expand = false;
		if (view.getId() == R.id.conn_details_boxed && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			if (!prefUtil.get_boolean("expand_stats", false)) {
				expand = true;
			}
			prefUtil.set_boolean("expand_stats", expand);
			updateStatsExpansion();
			handled = true;
		}
        return handled;
    }

    /**
     * Any button press first cancels the delayed action, the queued autostart and resumeState, so
     * a manual action takes over from the autostart flow.
     */
    @Override
    public void onClick(View view) {
        this.cancelDelayedAction();
        this.autostartProfile=null;
        this.resumeState=ConnectState.IDLE;
        int id = view.getId();
        if (id==R.id.connect){
            try {
				this.startVpn();
            } catch (JSONException ex) {
				showToast("Start VPN Error: " + ex.getMessage());
			}
        }else if (id==R.id.disconnect){
            this.onDisconnected();
        }else if (id == R.id.profile_edit || id == R.id.proxy_edit){
            openContextMenu(view);
		}else if (id == R.id.expire_date){
			startActivity(new Intent(this, WebViewActivity.class));
		}else if (id == R.id.btn_right_top){
			// Five entries open from the top-right button; MenuActionHandler receives the clicked
			// entry.
			new FlipMenuBuilder(this, this.topRightButton)
				.addItem(new FlipMenuItem("Update", Color.WHITE, -12364644, BitmapFactory.decodeResource(getResources(), R.drawable.update)))
                .addItem(new FlipMenuItem("Custom", Color.WHITE, -2541267, BitmapFactory.decodeResource(getResources(), R.drawable.message)))
                .addItem(new FlipMenuItem("Clear data", Color.WHITE, -2541267, BitmapFactory.decodeResource(getResources(), R.drawable.message)))
                .addItem(new FlipMenuItem("Exit", Color.WHITE, -11046774, BitmapFactory.decodeResource(getResources(), R.drawable.exit)))
                .addItem(new FlipMenuItem("Logout", Color.WHITE, -11046774, BitmapFactory.decodeResource(getResources(), R.drawable.exit)))
				.setDuration(200).setOverlayColor(0x60000000).setDirection(1).show().setOnFlipClickListener(new MenuActionHandler(this));
		}	
    }

    /**
     * Item ids are string resource ids because addContextItem used them as ids. Cancel entries
     * just close the menu. Forgetting profile credentials clears both stored passwords and
     * rebuilds the form. Any other id, including the proxy edit entry, returns false.
     */
    @Override 
	public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId;
        ProfileList profileList;
        boolean handled;
        Log.d(TAG, ("CLI: onContextItemSelected"));
        handled = true;
        itemId = menuItem.getItemId();
        if (itemId==R.string.profile_context_cancel || itemId==R.string.proxy_context_cancel){
            // cancel entries only close the menu
        }else if (itemId==R.string.profile_context_menu_change_profile){
            profileSpinner.performClick();
        }else if (itemId ==R.string.proxy_context_change_proxy){
            proxySpinner.performClick();
        }else if (itemId ==R.string.profile_context_menu_create_shortcut){
            String menuProfileKey = getMenuProfileKey(menuItem);
            if (menuProfileKey!=null){
                showCreateShortcutDialog(menuProfileKey);
            }
        }else if (itemId ==R.string.profile_context_menu_rename){
            String menuProfileKey = getMenuProfileKey(menuItem);
            if (menuProfileKey!=null){
                showRenameDialog(menuProfileKey);
            }
        }else if (itemId ==R.string.profile_context_menu_delete){
            String menuProfileKey = getMenuProfileKey(menuItem);
            if (menuProfileKey!=null){
                deleteProfile(menuProfileKey);
            }
        }else if (itemId ==R.string.profile_context_forget_creds){
            profileList=getProfileList();
            if (profileList!=null){
                VpnProfile profileByKey=profileList.getProfileByName(getMenuProfileKey(menuItem));
                if (profileByKey!=null){
                    String profileKey = profileByKey.getName();
                    passwordUtil.remove("pk",profileKey);
                    passwordUtil.remove("auth",profileKey);
                    profileByKey.forgetCredentials();
                    loadProfile(isActive(), CONNECTED_FLAG, null);
                }
            }
        }else if (itemId ==R.string.proxy_context_delete){
            showDeleteProxyDialog(getMenuProfileKey(menuItem));
        }else if (itemId ==R.string.proxy_context_forget_creds){
            String menuProfileKey = getMenuProfileKey(menuItem);
            ProxyList proxyList = getProxyList();
            if (proxyList!=null){
                proxyList.forget_creds(menuProfileKey);
                proxyList.save();
            }
        }else {
            handled = false;
        }
        return handled;
    }
	/**
	 * Back does not close the screen directly but asks first: Cancel goes to DismissClickListener
	 * and Exit to ExitListener.
	 */
	@Override
	public void onBackPressed() {
		DialogBuilder dialog = new DialogBuilder(this);
		dialog.setCancelable(true);
		dialog.setMessage("Do you want to or exit?");
		dialog.setNegativeButton("Cancel", new DismissClickListener(this));
		dialog.setNeutralButton("Exit", new ExitListener(this));
		dialog.show();
    }
}
