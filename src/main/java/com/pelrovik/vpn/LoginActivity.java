/*
 * Signs the user in and hands over to MainActivity. onCreate either skips straight on when a user
 * and password are stored, or shows the form, whose buttons go to ClickHandler. Results from the
 * three launchers go to ActivityResultHandler. login stores the credentials, opens MainActivity
 * and ends this activity.
 */
package com.pelrovik.vpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.vpn.ActivityResultHandler;
import app.vpn.ClickHandler;
import app.vpn.PreferenceProvider;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import kotlin.Pair;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. With a saved account it goes straight on to MainActivity; otherwise it signs in
 * by username and password, a scanned login QR code or a screenshot holding one.
 */
public final class LoginActivity extends AppCompatActivity {
    /**
     * The launchers are registered as fields, before onCreate, because registration must happen
     * before the activity starts; each handler's kind tells which result it receives.
     */
    public final ActivityResultLauncher permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultHandler(this, 0));
    public final ActivityResultLauncher mediaPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ActivityResultHandler(this, 1));
    public final ActivityResultLauncher scanLauncher =
            registerForActivityResult(new ScanContract(), new ActivityResultHandler(this, 2));
    public SharedPreferences prefs;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        prefs = (SharedPreferences) new PreferenceProvider(this, 3).invoke();
        String user = prefs.getString("user", "");
        String pass = prefs.getString("pass", "");
        // Both values must be non-blank, so a stored user without a password still shows the form.
        if (user != null && pass != null && !StringsKt.isBlank(user) && !StringsKt.isBlank(pass)) {
            Log.i("Apex", "account saved, skipping login");
            startActivity(new Intent(this, MainActivity.class));
            // finish removes the login screen, so pressing back in MainActivity does not return
            // here.
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        // After a sign-out the last user is kept as a hint.
        String lastUser = prefs.getString("last_user", "");
        if (lastUser != null && lastUser.length() > 0) {
            ((EditText) findViewById(R.id.input_username)).setText(lastUser);
        }
        // All three buttons share ClickHandler and are told apart by kind.
        findViewById(R.id.button_sign_in).setOnClickListener(new ClickHandler(this, 0));
        findViewById(R.id.button_scan).setOnClickListener(new ClickHandler(this, 1));
        findViewById(R.id.link_privacy).setOnClickListener(new ClickHandler(this, 2));
    }

    /**
     * A login code is a JSON object {"user": "...", "pass": "..."}. Anything else, or a blank
     * field, gives null.
     */
    public static Pair parseLoginCode(String code) {
        try {
            JSONObject json = new JSONObject(code);
            // opt gives null for a missing key, and the instanceof checks reject non-strings, so
            // {"user": "a", "pass": 123} gives null.
            Object user = json.opt("user");
            Object pass = json.opt("pass");
            if (user instanceof String && pass instanceof String
                    && !StringsKt.isBlank((String) user) && !StringsKt.isBlank((String) pass)) {
                return new Pair(user, pass);
            }
        } catch (JSONException unused) {
        }
        return null;
    }

    public void login(String user, String pass) {
        // The keys MainActivity reads back through user() and password().
        prefs.edit().putString("user", user).putString("pass", pass).commit();
        Log.i("Apex", "signed in as " + user);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public void startCameraScan() {
        // Only QR codes are looked for, and the beep is off.
        scanLauncher.launch(new ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("Scan a login code").setBeepEnabled(false));
    }
}
