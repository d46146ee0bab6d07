package unnamed;

/**
 * Where loadProfile found the profile it shows.
 */
public enum ProfileSource {
    DEFAULT,
    CURRENT,
    OVERRIDE,
    SPINNER,
    SAVED,
    FIRST
}
