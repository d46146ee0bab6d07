/*
 * Shows JSONObject items in a spinner using the platform's plain spinner layouts. Each row's text
 * is replaced with the item's Name field, both in the closed spinner and in its drop-down list.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/**
 * Spinner adapter over the network JSONObjects; each row shows the item's "Name".
 */
public class ProfileAdapter extends ArrayAdapter<JSONObject> {

    public ProfileAdapter(Context context, List<JSONObject> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showName(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showName(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * Both platform layouts have a TextView as their root, which is what makes the cast hold.
     * optString leaves the row text empty when an item has no Name.
     */
    private View showName(View view, int position) {
        ((TextView) view).setText(getItem(position).optString("Name"));
        return view;
    }
}
