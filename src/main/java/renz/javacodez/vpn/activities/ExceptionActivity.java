/*
 * Shows the text from the intent's "error" extra in a scrollable text view, building the whole
 * view tree in code instead of from a layout resource.
 */
package renz.javacodez.vpn.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import unnamed.AppSignatureGuard;
import unnamed.BaseActivity;

public class ExceptionActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppSignatureGuard.verify(this, "com.aide.ui.fagmmmu");
        super.onCreate(savedInstanceState);
        // WRAP_CONTENT for width and height, so the layout is only as large as its content.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Gravity on the params centres the layout inside its parent.
        layoutParams.gravity = Gravity.CENTER;
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(layoutParams);
        setContentView(ll);
        ScrollView sv = new ScrollView(this);
        TextView tv = new TextView(this);
        // The ScrollView wraps the single TextView so that long error text can be scrolled.
        sv.addView(tv);
        ll.addView(sv);
        // If the extra is missing, getStringExtra returns null and the view shows empty text.
        tv.setText(getIntent().getStringExtra("error"));
    }
}
