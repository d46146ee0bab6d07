package unnamed;

import com.android.volley.Response;

/**
 * A Volley response listener that hands the reply text to handleResponse.
 */
public interface ResponseCallback extends Response.Listener {
    void handleResponse(String response);
}
