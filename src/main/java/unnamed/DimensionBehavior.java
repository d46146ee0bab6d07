package unnamed;

/**
 * How a widget's size is set along one orientation.
 */
public enum DimensionBehavior {
    FIXED,
    WRAP_CONTENT,
    MATCH_CONSTRAINT
}
