/*
 * Collects a username and password, saves them to the default shared preferences and opens
 * OpenVPNClient. onCreate first fills the fields from the "myusername2" and "mypassword2" keys.
 * When both "VPN_USERNAME" and "VPN_PASSWORD" already hold non-empty values, it starts
 * OpenVPNClient at once and still runs the entry animations. loginButton writes both pairs of
 * keys, so a later launch goes straight ahead.
 */
package renz.javacodez.vpn.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.scbuild.xvpnlite.R;

import unnamed.AppSignatureGuard;

public class Login extends Activity {

    private static int count = 0;

    ImageView topCurve;

    EditText emailField;

    TextView emailText;

    EditText passwordField;

    TextView passwordText;

    TextView loginText;

    LinearLayout newUserText;

    CardView loginCard;
    private SharedPreferences prefs;

    /**
     * Hands the link to whatever app handles ACTION_VIEW; an empty string does nothing.
     */
    public void openUrl(String url) {
        if (!url.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public void loginButton(View v) {
        String username = emailField.getText().toString();
        String password = passwordField.getText().toString();

        // Both fields must be non-empty; otherwise a toast is shown and nothing is saved or
        // started.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Username/Password must be not empty!", Toast.LENGTH_SHORT).show();
            return;
        }
        // finish only schedules this activity to close, so the writes and startActivity below
        // still run.
        finish();

        // Each key is written through its own editor and apply call, so the four writes are queued
        // separately.
        prefs.edit().putString("VPN_USERNAME", username).apply();
        prefs.edit().putString("VPN_PASSWORD", password).apply();
        
        // The same values under this second pair of keys are what onCreate puts back into the text
        // fields.
        prefs.edit().putString("myusername2", username).apply();
        prefs.edit().putString("mypassword2", password).apply();
        
        
        startActivity(new Intent(this, OpenVPNClient.class));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppSignatureGuard.verify(this, "com.aide.ui.fagmmmu");
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_login);

        topCurve = (ImageView) findViewById(R.id.top_curve);
        emailField = (EditText) findViewById(R.id.email);
        emailText = (TextView) findViewById(R.id.email_text);
        passwordField = (EditText) findViewById(R.id.password);
        passwordText = (TextView) findViewById(R.id.password_text);
        loginText = (TextView) findViewById(R.id.login_text);
        newUserText = (LinearLayout) findViewById(R.id.new_user_text);
        loginCard = (CardView) findViewById(R.id.login_card);

        emailField.setText(prefs.getString("myusername2", ""));
        passwordField.setText(prefs.getString("mypassword2", ""));

        // Saved credentials from an earlier login open OpenVPNClient right away, and this activity
        // is not finished here.
        if (!prefs.getString("VPN_USERNAME", "").isEmpty() && !prefs.getString("VPN_PASSWORD", "").isEmpty()) {
            startActivity(new Intent(this, OpenVPNClient.class));
        }


        Animation top_curve = AnimationUtils.loadAnimation(getApplicationContext(), R.animator.top_down);
        topCurve.startAnimation(top_curve);


        // One Animation object drives both fields, so they move in step; the same applies to the
        // three labels below.
        Animation textField = AnimationUtils.loadAnimation(getApplicationContext(), R.animator.edittext_anim);
        emailField.startAnimation(textField);
        passwordField.startAnimation(textField);


        Animation textFieldName = AnimationUtils.loadAnimation(getApplicationContext(), R.animator.field_name_anim);
        emailText.startAnimation(textFieldName);
        passwordText.startAnimation(textFieldName);
        loginText.startAnimation(textFieldName);


        Animation center_reveal = AnimationUtils.loadAnimation(getApplicationContext(), R.animator.center_reveal_anim);
        loginCard.startAnimation(center_reveal);


        Animation down_top = AnimationUtils.loadAnimation(getApplicationContext(), R.animator.down_top);
        newUserText.startAnimation(down_top);

    }

    public void register(View view) {
        openUrl("https://portal.example");
    }
}
