/*
 * Orders JSON objects by their "Name" string, in the case-sensitive lexicographic order of
 * String.compareTo.
 */
package unnamed;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

import renz.javacodez.vpn.activities.OpenVPNClient;

public class JsonNameComparator implements Comparator {

    private final OpenVPNClient client;

    public JsonNameComparator(OpenVPNClient client) {
        this.client = client;
    }

    public int compareNames(JSONObject o1, JSONObject o2) {
        int rtn = 0;
        // If either object lacks "Name", the JSONException is swallowed and the pair counts as
        // equal (0).
        try {
            rtn = o1.getString("Name").compareTo(o2.getString("Name"));
        } catch (JSONException e) {
        }
        return rtn;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // The casts throw ClassCastException if the sorted collection holds anything other than
        // JSONObject.
        return compareNames((JSONObject) o1, (JSONObject) o2);
    }

}
