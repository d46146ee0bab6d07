/*
 * Static helpers that treat a Spinner as a list of strings. show_spinner puts in a new adapter
 * only when the items differ, then selects the previous choice again by its text. The getters read
 * every item through toString.
 */
package net.openvpn.openvpn;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.Arrays;

/**
 * String spinners: fill, read and select by text.
 */
public class SpinUtil {

    public static void show_spinner(Context context, Spinner spinner, String[] items) {
        // Same items: keep the adapter, so the selection stays and no new selection event fires
        // (a new adapter selects item 0, and the callers reload on every selection event).
        if (Arrays.equals(items, get_spinner_items(spinner))) {
            return;
        }
        // Read before the adapter is replaced, because setAdapter drops the old selection.
        String selected = get_spinner_selected_item(spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // If the old text is not among the new items, nothing is selected here and the new
        // adapter's default stays. For example, items [a, b] replacing [a, c] while c was selected
        // leave position 0 selected.
        set_spinner_selected_item(spinner, selected);
    }

    public static String get_spinner_selected_item(Spinner spinner) {
        Object item = spinner.getSelectedItem();
        return item == null ? null : item.toString();
    }

    public static void set_spinner_selected_item(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Compares by text and stops at the first match, so with duplicate labels the earlier
            // one is selected.
            if (get_spinner_list_item(spinner, i).equals(item)) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    public static int get_spinner_count(Spinner spinner) {
        return spinner.getCount();
    }

    public static String get_spinner_list_item(Spinner spinner, int position) {
        // Items are read back as their toString text, the same form that show_spinner compares.
        return spinner.getItemAtPosition(position).toString();
    }

    private static String[] get_spinner_items(Spinner spinner) {
        SpinnerAdapter adapter = spinner.getAdapter();
        // A spinner without an adapter counts as an empty list. An empty items array on a new
        // spinner therefore also makes show_spinner return early.
        String[] items = new String[adapter == null ? 0 : adapter.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = adapter.getItem(i).toString();
        }
        return items;
    }
}
