/*
 * Receives a text message passed on by the code holding it.
 */
package unnamed;

public interface MessageCallback {
    void onMessage(String message);
}
