/*
 * Wraps a single CustomDialog made at construction; each setter writes straight to it and returns
 * the builder for chaining. create and show both return that same instance, so setters called
 * after show change the dialog already on screen.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Fills a CustomDialog. Every button click dismisses the dialog; a null listener only dismisses.
 */
public class DialogBuilder {

    private final CustomDialog dialog;

    public DialogBuilder(Context context) {
        dialog = new CustomDialog(context);
    }

    public DialogBuilder setIcon(int iconId) {
        dialog.setIcon(iconId);
        return this;
    }

    public DialogBuilder setTitle(CharSequence title) {
        dialog.setTitle(title);
        return this;
    }

    public DialogBuilder setMessage(CharSequence message) {
        dialog.setMessage(message);
        return this;
    }

    public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // AlertDialog keeps one button per kind, so a second call for the same kind replaces the
        // first.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
        return this;
    }

    public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
        return this;
    }

    public DialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public CustomDialog create() {
        // Returns the dialog without showing it.
        return dialog;
    }

    public CustomDialog show() {
        dialog.show();
        return dialog;
    }
}
