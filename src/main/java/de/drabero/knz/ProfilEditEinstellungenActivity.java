/*
 * Shows the PIN lock settings: a switch that turns the PIN on or off, a button to change it and,
 * on capable devices, a switch for fingerprint unlock. Setting, changing and removing the PIN
 * happen in PassCodeActivity, which this screen starts with a mode; it then rebuilds its own
 * controls from the shared preferences pin_code_enabled and pin_code_touch_access on each resume.
 * Only the fingerprint switch writes a preference here, and both menu items just close the screen.
 */
package de.drabero.knz;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.example.lukasz.knz.R;

public class ProfilEditEinstellungenActivity extends AppCompatActivity implements View.OnClickListener {

    private Globals g = Globals.getInstance();

    /**
     * Fetched only when the PIN is on and the device runs API 23 or later.
     */
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profil_edit_einstellungen);
        getSupportActionBar().setTitle("Mein Profil");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Fills the controls once here and again in every onResume.
        registerButtonClickCallback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLock.getInstance(this,getApplicationContext()).stopTimer();
        // Reading the preferences again after PassCodeActivity returns makes the switches show
        // what was stored, not just what the tap toggled.
        registerButtonClickCallback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityLock.getInstance(this,getApplicationContext()).startTimer();
        Globals.setLastActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also stops the lock timer, ahead of onResume doing the same.
        ActivityLock.getInstance(this,getApplicationContext()).stopTimer();
    }

    /**
     * Sets listeners and visibility from the stored preferences on each call. Example: PIN on, API
     * 23 or later, permission granted and a fingerprint enrolled shows the fingerprint switch,
     * checked if touch access is stored; with the PIN off, the change row and the fingerprint
     * switch are hidden whatever touch access holds.
     */
    private void registerButtonClickCallback() {

        // Sharedpreferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean pinCodeEnabled = sharedPref.getBoolean("pin_code_enabled", false);
        Boolean pinCodeTouchAccessEnabled = sharedPref.getBoolean("pin_code_touch_access", false);

        // UI
        final Button buttonPINCodeChange = findViewById(R.id.buttonPINCodeEdit);
        final Switch switchPINCode = findViewById(R.id.switchPINCode);
        final Switch switchFingerprint = findViewById(R.id.switchFingerprint);

        buttonPINCodeChange.setOnClickListener(this);
        switchPINCode.setOnClickListener(this);
        switchFingerprint.setOnClickListener(this);
        // Hidden first, so that any failed check below leaves it hidden.
        switchFingerprint.setVisibility(View.GONE);

        final LinearLayout layoutPINCodeEdit = findViewById(R.id.layoutPINCodeEdit);

        if (pinCodeEnabled) {

            layoutPINCodeEdit.setVisibility(View.VISIBLE);
            switchPINCode.setChecked(true);

            // FingerprintManager exists from API 23 (M) onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
                fingerprintManager = (FingerprintManager) this.getSystemService(Context.FINGERPRINT_SERVICE);

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                    // A device without fingerprint hardware has no FingerprintManager.
                    if (fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints()) {

                        switchFingerprint.setVisibility(View.VISIBLE);

                        if (pinCodeTouchAccessEnabled) {
                            switchFingerprint.setChecked(true);
                        }
                    }
                }
            }

        } else {
            layoutPINCodeEdit.setVisibility(View.GONE);
            switchFingerprint.setVisibility(View.GONE);
            switchPINCode.setChecked(false);
        }
    }

    // MENÜ:
    // =======================================================================================================================
    // =======================================================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profil_edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both branches close the screen; nothing is sent or saved on finish.
        switch (item.getItemId()) {
            case R.id.profil_edit_finish:
                finish();
                break;

            default:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // SONSTIGES:
    // =======================================================================================================================
    // =======================================================================================================================

    @Override
    public void onClick(View v) {
        // One listener for all three controls, told apart by view id.
        switch (v.getId()) {
            case R.id.buttonPINCodeEdit:
                Intent intentchangePIN = new Intent(this, PassCodeActivity.class);
                intentchangePIN.putExtra("mode", "edit");
                startActivity(intentchangePIN);
                break;
            case R.id.switchPINCode:
                SharedPreferences sharedPref1 = PreferenceManager.getDefaultSharedPreferences(this);
                // The mode comes from the stored flag, not from the switch's checked state after
                // the tap.
                Boolean pinCodeEnabled = sharedPref1.getBoolean("pin_code_enabled", false);

                // open the PIN screen to remove an existing PIN or to set a new one
                Intent intent = new Intent(this, PassCodeActivity.class);
                if (pinCodeEnabled) {
                    intent.putExtra("mode", "remove");
                }else{
                    intent.putExtra("mode", "set");
                }
                startActivity(intent);
                break;
            case R.id.switchFingerprint:
                SharedPreferences sharedPref2 = PreferenceManager.getDefaultSharedPreferences(this);
                Boolean pinCodeTouchAccessEnabled = sharedPref2.getBoolean("pin_code_touch_access", false);

                SharedPreferences.Editor editor_touch_access = sharedPref2.edit();
                // Toggles the stored flag: removing the key makes later reads return the default
                // false; apply writes in the background, while commit writes before returning.
                if (pinCodeTouchAccessEnabled) {
                    editor_touch_access.remove("pin_code_touch_access");
                    editor_touch_access.apply();
                } else {
                    editor_touch_access.putBoolean("pin_code_touch_access", true);
                    editor_touch_access.commit();
                }
                break;
            default:
                break;
        }
    }
}
