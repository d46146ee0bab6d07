/*
 * Shows a copy of the service's log lines in a ListView built in code. It posts LogScrollRunnable
 * to run after the list is attached.
 */
package renz.javacodez.vpn.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import renz.javacodez.vpn.service.OpenVPNService;
import unnamed.BaseActivity;
import unnamed.LogScrollRunnable;

/**
 * Lists the service's log lines and scrolls to the newest one.
 */
public class LogActivity extends BaseActivity {

    private ListView logList;
    private List<String> logEntries;

    public static ListView getLogList(LogActivity activity) {
        return activity.logList;
    }

    public static List<String> getLogEntries(LogActivity activity) {
        return activity.logEntries;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLogLines returns a copy, so lines logged after this point appear only when the
        // activity is created again.
        logEntries = OpenVPNService.getLogLines();
        logList = new ListView(this);
        logList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, logEntries));
        setContentView(logList);
        // Posting delays the runnable until the view is attached and the list knows its item
        // count.
        logList.post(new LogScrollRunnable(this));
    }
}
