/*
 * Holds a single Volley RequestQueue bound to the application context, built on first use.
 */
package unnamed;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue for the whole app.
 */
public class RequestQueueManager {
    private static RequestQueueManager instance;
    private final Context context;
    private final RequestQueue queue;

    private RequestQueueManager(Context context) {
        this.context = context;
        this.queue = Volley.newRequestQueue(context);
    }

    public static synchronized RequestQueueManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the manager and its queue; activity contexts
        // resolve to the same application context and share one queue.
        if (instance == null || instance.context != app) {
            instance = new RequestQueueManager(app);
        }
        return instance;
    }

    public void addRequest(Request request) {
        queue.add(request);
    }
}
