/*
 * Uncaught-exception handler: it writes the throwable's full stack trace to text and starts
 * ExceptionActivity with it under the "error" extra. Then it kills its own process. The launch
 * goes through the OpenVPNClient given at construction.
 */
package unnamed;

import android.content.Intent;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

import renz.javacodez.vpn.activities.ExceptionActivity;
import renz.javacodez.vpn.activities.OpenVPNClient;

/**
 * Shows the stack trace of an uncaught exception in ExceptionActivity, then ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final OpenVPNClient vpnClient;

    public CrashHandler(OpenVPNClient vpnClient) {
        this.vpnClient = vpnClient;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        Intent intent = new Intent(vpnClient, ExceptionActivity.class);
        intent.putExtra("error", trace.toString());
        // The activity opens in a fresh, cleared task, so none of the crashed app's activities
        // remain under it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        vpnClient.startActivity(intent);
        // The process ends right after the intent has been handed to the system.
        Process.killProcess(Process.myPid());
    }
}
