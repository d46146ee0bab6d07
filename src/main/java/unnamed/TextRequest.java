/*
 * GET request whose text reply goes to a ResponseCallback and whose failure goes to an
 * ErrorCallback.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * A GET request for text, answered on the main thread.
 */
public class TextRequest extends StringRequest {
    /**
     * Volley errors arrive wrapped in a ClientException, and with caching off every request goes
     * to the network.
     */
    public TextRequest(String url, ResponseCallback callback, final ErrorCallback errorCallback) {
        super(Method.GET, url, callback, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorCallback.onError(new ClientException(error));
            }
        });
        setShouldCache(false);
    }
}
