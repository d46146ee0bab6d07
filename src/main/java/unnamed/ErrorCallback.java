/*
 * Receives a failed request as a ClientException wrapping the Volley error.
 */
package unnamed;

public interface ErrorCallback {
    void onError(ClientException exception);
}
