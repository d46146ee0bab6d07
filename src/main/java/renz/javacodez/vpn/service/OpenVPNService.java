/*
 * connect builds an engine for a named profile, checks its config and runs it on a new thread.
 * Engine callbacks arrive on that thread, where they are logged and turned into ConnectionState
 * objects. Every state and log line is then posted to the main thread, the only place that touches
 * lastState, pendingState and the listener. engine is the shared handle: a new connect first stops
 * the old engine, and events from any engine but the current one are dropped. Commands arrive as
 * start intents with ACTION_CONNECT or ACTION_DISCONNECT, and a client binds through LocalBinder
 * and sets its listener.
 */
package renz.javacodez.vpn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import dev.scbuild.xvpnlite.R;

import java.util.ArrayList;
import java.util.List;

import net.openvpn.openvpn.ClientAPI_OpenVPNClient;

import unnamed.ConnectionState;
import unnamed.ConnectionStats;
import unnamed.ConnectionStatusListener;
import unnamed.ProfileList;
import unnamed.VpnProfile;

import renz.javacodez.vpn.activities.OpenVPNDisconnect;

/**
 * Runs the engine for one profile at a time on its own thread and hands its events, as ConnectionState, to
 * the bound client on the main thread. It keeps the log lines and the traffic counts of the connection.
 */
public class OpenVPNService extends VpnService {
    public static final String ACTION_CONNECT = "renz.javacodez.vpn.service.OpenVPNService.CONNECT";
    public static final String ACTION_DISCONNECT = "renz.javacodez.vpn.service.OpenVPNService.DISCONNECT";
    public static final String EXTRA_PREFIX = "net.openvpn.openvpn.";
    public static final String EXTRA_STOP_SERVICE = EXTRA_PREFIX + "STOP";
    private static final int MAX_LOG_LINES = 500;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "vpn";
    /**
     * Static, so the log outlives one service instance. It is guarded by its own monitor because
     * the engine and main threads both touch it.
     */
    private static final List<String> logLines = new ArrayList<String>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IBinder binder = new LocalBinder();
    private ConnectionStatusListener listener;
    /**
     * Holds the newest state posted, whether or not a listener got it.
     */
    private ConnectionState lastState;
    /**
     * Holds only the newest state posted while no listener was set.
     */
    private ConnectionState pendingState;
    /**
     * Volatile because connect writes it on the main thread, while the engine thread's callbacks
     * and getStats read it.
     */
    private volatile ClientAPI_OpenVPNClient engine;
    /**
     * True from a successful connect until the engine reports DISCONNECTED.
     */
    private volatile boolean active;
    /**
     * Set by an error event, so the DISCONNECTED that follows does not post a second, plain
     * disconnected state.
     */
    private volatile boolean engineFailed;
    private String profileName;
    /**
     * Stays 0 until CONNECTED, which makes getStats report a duration of 0.
     */
    private long connectedAt;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public static List<String> getLogLines() {
        synchronized (logLines) {
            // Returns a copy, so callers can iterate without holding the lock.
            return new ArrayList<String>(logLines);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and gets the VpnService binder; every other bind
        // gets the local binder.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CONNECT.equals(intent.getAction())) {
            connect(intent.getStringExtra(EXTRA_PREFIX + "PROFILE"), intent.getStringExtra(EXTRA_PREFIX + "SERVER"));
        } else if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
            disconnect();
            // The service stops only when asked. The engine was only told to stop, so its
            // DISCONNECTED event may still come later.
            if (intent.getBooleanExtra(EXTRA_STOP_SERVICE, false)) {
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops a running engine; its later events may still be posted to the main thread.
        disconnect();
        super.onDestroy();
    }

    public void setListener(ConnectionStatusListener listener) {
        this.listener = listener;
    }

    public boolean isActive() {
        return active;
    }

    public String getProfileName() {
        return profileName;
    }

    public ConnectionState getLastState() {
        return lastState;
    }

    /**
     * The state that came while no client listened, once.
     */
    public ConnectionState takePendingState() {
        ConnectionState state = pendingState;
        // Cleared on read, so a later call returns null until another state is missed.
        pendingState = null;
        return state;
    }

    public ConnectionStats getStats() {
        ConnectionStats stats = new ConnectionStats();
        // Read once into a local, because another thread may replace engine during these calls.
        ClientAPI_OpenVPNClient current = engine;
        if (current != null) {
            long now = System.currentTimeMillis();
            stats.bytesIn = current.getBytesIn();
            stats.bytesOut = current.getBytesOut();
            // Seconds since CONNECTED: 90500 ms elapsed gives 90.
            stats.duration = connectedAt > 0 ? (int) ((now - connectedAt) / 1000) : 0;
            long last = current.getLastPacketTime();
            // -1 when the engine reports no packet yet.
            stats.lastPacketAge = last > 0 ? (int) ((now - last) / 1000) : -1;
        }
        return stats;
    }

    private void connect(String name, String server) {
        // Stops the old engine first; the check in event() filters its late events.
        disconnect();
        // Profiles are loaded again from the files directory on each connect.
        VpnProfile profile = new ProfileList(getFilesDir()).getProfileByName(name);
        if (profile == null) {
            fail(getString(R.string.profile_not_found) + ": " + name);
            return;
        }
        // A one-element array lets the callback, created before client exists, compare itself with
        // engine.
        final ClientAPI_OpenVPNClient[] self = new ClientAPI_OpenVPNClient[1];
        final ClientAPI_OpenVPNClient client = new ClientAPI_OpenVPNClient(new ClientAPI_OpenVPNClient.Callback() {
            @Override
            public void event(String name, String info, boolean error) {
                // A stopped engine may still report while the next one runs: only the current one counts.
                if (self[0] == engine) {
                    onEngineEvent(name, info, error);
                }
            }

            @Override
            public void log(String line) {
                // Log lines are kept from every engine, current or not.
                OpenVPNService.this.log(line);
            }
        });
        self[0] = client;
        client.setServerOverride(server);
        // A non-null result is an error message. The new engine is then not stored, and engine
        // still holds the previous one, already stopped.
        String error = client.evalConfig(profile.getConfigText());
        if (error != null) {
            fail(error);
            return;
        }
        // Set before the thread starts, so the first event already matches self[0].
        engine = client;
        profileName = profile.getName();
        // Reset so a previous connection's start time does not reach getStats.
        connectedAt = 0;
        active = true;
        engineFailed = false;
        post(new ConnectionState(R.string.core_thread_active, "", 0, -1, 0));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this thread for the whole session, and events arrive from here.
                client.connect();
            }
        }, "openvpn-engine").start();
    }

    private void disconnect() {
        if (engine != null) {
            // stop only asks the engine to end; engine and active keep their values until
            // DISCONNECTED arrives.
            engine.stop();
        }
    }

    private void fail(final String reason) {
        // Listener calls are made only on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnectFailed(reason);
                }
            }
        });
        post(new ConnectionState(R.string.disconnected, reason, 2, R.drawable.info, 0));
    }

    private void onEngineEvent(String name, String info, boolean error) {
        log(name + (info.length() > 0 ? ": " + info : ""));
        if (error) {
            // Set before fail, so the later DISCONNECTED skips its own disconnected state.
            engineFailed = true;
            fail(info);
        } else if ("CONNECTING".equals(name)) {
            post(new ConnectionState(R.string.core_thread_active, "", 1, R.drawable.info, 30));
        } else if ("CONNECTED".equals(name)) {
            // Starts the duration that getStats reports.
            connectedAt = System.currentTimeMillis();
            ConnectionState state = new ConnectionState(R.string.connected, "", 1, R.drawable.ic_app_icon, 100);
            state.profileName = profileName;
            // engine is the reporting client here, since the check in event() filtered the others.
            state.connectionInfo = engine.getConnectionInfo();
            post(state);
            // The notification and the listener call run on the main thread, after the state
            // posted just above.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onTunnelReady();
                    }
                    showNotification();
                }
            });
        } else if ("DISCONNECTED".equals(name)) {
            // Cleared before posting, so isActive is already false when the listener gets these
            // states.
            active = false;
            post(new ConnectionState(R.string.core_thread_inactive, "", 0, -1, 0));
            // An end without an error is a disconnect the client shows as such.
            if (!engineFailed) {
                post(new ConnectionState(R.string.disconnected, "", 1, R.drawable.info, 0));
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the notification shown on CONNECTED.
                    getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
                }
            });
        }
    }

    /**
     * The ongoing notification of the connection: a tap opens the client, its action disconnects.
     */
    private void showNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists again is harmless, so this runs on every
        // CONNECTED.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app),
                NotificationManager.IMPORTANCE_LOW));
        // The action opens OpenVPNDisconnect; FLAG_IMMUTABLE keeps the intent fixed once it is
        // handed to the system.
        PendingIntent disconnect = PendingIntent.getActivity(this, 0, new Intent(this, OpenVPNDisconnect.class),
                PendingIntent.FLAG_IMMUTABLE);
        // If no listener is set at this moment, the notification gets no content intent and
        // tapping it opens nothing.
        manager.notify(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app_icon)
                .setContentTitle(getString(R.string.connected))
                .setContentText(profileName)
                .setOngoing(true)
                .setContentIntent(listener != null ? listener.createActivityIntent(0) : null)
                .addAction(new Notification.Action.Builder(null, "Disconnect", disconnect).build())
                .build());
    }

    private void log(final String line) {
        synchronized (logLines) {
            // Drops the oldest line once 500 are kept, so the buffer holds the newest 500.
            if (logLines.size() >= MAX_LOG_LINES) {
                logLines.remove(0);
            }
            logLines.add(line);
        }
        // The line is stored first and delivered later, so a listener set in between misses it but
        // getLogLines has it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLogLine(line);
                }
            }
        });
    }

    private void post(final ConnectionState state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, so these field writes need no lock, and posts arrive in
                // the order they were made.
                lastState = state;
                if (listener != null) {
                    listener.onConnectionState(state);
                } else {
                    // Only the newest missed state is kept; earlier ones are overwritten.
                    pendingState = state;
                }
            }
        });
    }
}
