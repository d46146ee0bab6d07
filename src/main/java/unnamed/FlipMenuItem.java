/*
 * Holds one row's title, text colour, background colour and icon bitmap, read by
 * FlipMenuBuilder.show and fixed at construction.
 */
package unnamed;

import android.graphics.Bitmap;

public class FlipMenuItem {

    final String title;
    final int textColor;
    final int bgColor;
    final Bitmap icon;

    public FlipMenuItem(String title, int textColor, int bgColor, Bitmap icon) {
        this.title = title;
        this.textColor = textColor;
        this.bgColor = bgColor;
        this.icon = icon;
    }
}
