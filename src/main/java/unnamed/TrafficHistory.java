package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The latest traffic deltas, and a fixed-length history of them while enabled.
 */
public class TrafficHistory {
    public static Long latestIn = 0L;
    public static Long latestOut = 0L;
    public static boolean enabled = false;
    public static List<Long> inHistory = new ArrayList<Long>();
    public static List<Long> outHistory = new ArrayList<Long>();
}
