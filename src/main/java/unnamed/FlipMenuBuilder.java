/*
 * Collects items, duration, overlay colour, flip direction and a callback, and builds all views in
 * show. Each call to show adds a full-screen overlay to android.R.id.content holding a vertical
 * column placed from the anchor's window position. Every item becomes a row with icon and title
 * that animates on rotationX. Clicking a row or the overlay removes the overlay and reports the
 * item's index or a dismissal. Call show only after the anchor is laid out, since its size and
 * position place the column.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu shown over the activity's content: the items stand in a column just below the anchor,
 * right-aligned to it, and flip in. A click on an item or on the overlay removes the menu.
 */
public class FlipMenuBuilder {

    /** Tag of the overlay view added to android.R.id.content. */
    public static final String OVERLAY_TAG = "flip_menu_overlay";

    private final Activity activity;
    private final View anchor;
    private final List<FlipMenuItem> items = new ArrayList<FlipMenuItem>();
    /**
     * Milliseconds for each row's flip; left at 0, the rows appear without a visible turn.
     */
    private int duration;
    /**
     * Left at 0, the ARGB colour is fully transparent.
     */
    private int overlayColor;
    private int direction = 1;
    /**
     * May stay null; clicks still remove the menu.
     */
    private MenuCallback callback;
    private FrameLayout overlay;

    public FlipMenuBuilder(Activity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;
    }

    public FlipMenuBuilder addItem(FlipMenuItem item) {
        items.add(item);
        return this;
    }

    public FlipMenuBuilder setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public FlipMenuBuilder setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
        return this;
    }

    public FlipMenuBuilder setDirection(int direction) {
        this.direction = direction;
        return this;
    }

    public void setOnFlipClickListener(MenuCallback callback) {
        this.callback = callback;
    }

    public FlipMenuBuilder show() {
        // The content view must be a FrameLayout for this cast.
        final FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        overlay = new FrameLayout(activity);
        overlay.setTag(OVERLAY_TAG);
        overlay.setBackgroundColor(overlayColor);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                content.removeView(overlay);
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });

        // The column's top is the anchor's bottom and its right edge the anchor's right edge.
        int[] anchorPos = new int[2];
        int[] contentPos = new int[2];
        anchor.getLocationInWindow(anchorPos);
        content.getLocationInWindow(contentPos);
        FrameLayout.LayoutParams columnParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        // With the anchor at y 200 in the window, the content at y 80 and an anchor height of 48,
        // topMargin is 168; with a content width of 1080 and the anchor's right edge at 1020,
        // rightMargin is 60, or 0 if the anchor sticks out past the right edge.
        columnParams.topMargin = anchorPos[1] - contentPos[1] + anchor.getHeight();
        columnParams.rightMargin = Math.max(0, content.getWidth() - (anchorPos[0] - contentPos[0] + anchor.getWidth()));
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        overlay.addView(column, columnParams);

        // 8dp in pixels: at density 2.0 it is 16px; icons are 24dp square and rows get 16dp on the
        // right.
        int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.size(); i++) {
            FlipMenuItem item = items.get(i);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundColor(item.bgColor);
            row.setPadding(padding, padding, padding * 2, padding);
            ImageView icon = new ImageView(activity);
            icon.setImageBitmap(item.icon);
            row.addView(icon, new LinearLayout.LayoutParams(padding * 3, padding * 3));
            TextView title = new TextView(activity);
            title.setText(item.title);
            title.setTextColor(item.textColor);
            title.setPadding(padding, 0, 0, 0);
            row.addView(title);
            // The loop index is copied so each row's listener reports its own position.
            final int index = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    content.removeView(overlay);
                    if (callback != null) {
                        callback.onMenuItemSelected(index);
                    }
                }
            });
            // MATCH_PARENT gives every row the width of the widest.
            column.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Direction 1 flips down from the row's top edge; any other value flips the other way.
            row.setPivotY(0);
            // All rows start together and turn from ±90 degrees back to flat.
            ObjectAnimator flip = ObjectAnimator.ofFloat(row, "rotationX", direction == 1 ? -90f : 90f, 0f);
            flip.setDuration(duration);
            flip.start();
        }

        // Added last, so the overlay sits above the content's other children.
        content.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }
}
