/*
 * Smoothly scrolls the log activity's list toward its end, using the current entry count as the
 * target position.
 */
package unnamed;

import renz.javacodez.vpn.activities.LogActivity;

public class LogScrollRunnable implements Runnable {

    private final LogActivity logActivity;

    public LogScrollRunnable(LogActivity logActivity) {
        this.logActivity = logActivity;
    }

    @Override
    public void run() {
        LogActivity.getLogList(logActivity).smoothScrollToPosition(LogActivity.getLogEntries(logActivity).size());
    }

}
