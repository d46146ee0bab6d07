/*
 * Requests the update config with a TextRequest through the shared queue, then compares its
 * Version with the one saved in VpnSettings. setUrl and setListener must be called before check,
 * since the request and every callback use them.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the updater's config JSON and tells the listener whether its Version is new.
 */
public class UpdateChecker implements ResponseCallback, ErrorCallback {
    private final Context context;
    private String url;
    private UpdateListener listener;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public void check() {
        RequestQueueManager.getInstance(context).addRequest(new TextRequest(url, this, this));
    }

    /**
     * Volley delivers the raw listener's Object reply here; for a StringRequest it is the text.
     */
    @Override
    public void onResponse(Object response) {
        handleResponse((String) response);
    }

    @Override
    public void handleResponse(String response) {
        try {
            String version = new JSONObject(response).getString("Version");
            // Any other version hands the whole reply to clearProfilesAndRestart, including when
            // no config is saved and the saved version reads as "". Invalid JSON or a missing
            // Version ends in an Update Error message.
            if (version.equals(VpnSettings.getInstance(context).getConfigVersion())) {
                listener.onNoUpdate(version);
            } else {
                listener.clearProfilesAndRestart(response);
            }
        } catch (JSONException e) {
            listener.onUpdateMessage("Update Error: " + e.getMessage());
        }
    }

    @Override
    public void onError(ClientException exception) {
        listener.onUpdateMessage("Update Error: " + exception.getMessage());
    }
}
