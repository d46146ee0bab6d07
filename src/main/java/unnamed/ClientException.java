package unnamed;

import com.android.volley.VolleyError;

/**
 * A failed request, as Volley reported it.
 */
public class ClientException extends Exception {
    public ClientException(VolleyError cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
