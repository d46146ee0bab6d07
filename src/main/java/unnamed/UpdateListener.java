package unnamed;

/**
 * Told by UpdateChecker what the updater answered.
 */
public interface UpdateListener {
    void onNoUpdate(String version);

    void onUpdateMessage(String message);

    void clearProfilesAndRestart(String config);
}
