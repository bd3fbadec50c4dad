/*
 * Steps through checking, setting, changing and removing the app's PIN. mode picks the first step,
 * and onClick advances step with each entered PIN. The result goes into the default
 * SharedPreferences or, in mode "enter", into unlock, which clears the lock flags in Globals. A
 * fingerprint can unlock instead: FingerprintHandler calls TouchAccessDone, which reaches the
 * shown screen through the static currentInstance. Like every screen, this one starts and stops
 * the ActivityLock countdown in onPause and onResume.
 */
package de.drabero.knz;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.example.lukasz.knz.R;

/**
 * PIN screen. Modes (extra "mode"): "set" a new PIN, "edit" the PIN, "remove" the PIN, and
 * "enter" the PIN to unlock the app. The PIN is kept in the default SharedPreferences.
 */
public class PassCodeActivity extends AppCompatActivity implements View.OnClickListener {

    // The shown instance, so TouchAccessDone (which gets only a Context) can unlock it.
    private static PassCodeActivity currentInstance;

    /**
     * "set" starts at STEP_NEW, "edit" and "remove" at STEP_CURRENT, and "enter" stays at
     * STEP_CURRENT until the right PIN is entered.
     */
    private static final int STEP_CURRENT = 0;
    private static final int STEP_NEW = 1;
    private static final int STEP_REPEAT = 2;

    private String mode;
    private int step;
    /**
     * First entry of a new PIN, held between STEP_NEW and STEP_REPEAT; it is written only when the
     * repeat matches.
     */
    private String newPIN;

    // Opened by LoadingActivity at the start (new, cleared task) instead of over a screen
    private boolean openedAtStart;

    private TextView textPassCodeTitle;
    private EditText textPassCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_code);
        getSupportActionBar().setTitle("PIN-Code");

        mode = getIntent().getStringExtra("mode");
        // Without the extra the screen acts as the lock screen.
        if (mode == null) {
            mode = "enter";
        }
        // ActivityLock.stopTimer starts this screen with no flags, so a PIN screen opened over a
        // running screen gets false here and simply finishes on unlock.
        openedAtStart = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;

        textPassCodeTitle = findViewById(R.id.textPassCodeTitle);
        textPassCode = findViewById(R.id.textPassCode);
        Button buttonPassCode = findViewById(R.id.buttonPassCode);
        buttonPassCode.setOnClickListener(this);

        // Set before showStep and startFingerprint, so a fingerprint result at any point finds
        // this screen; onDestroy clears it only if no newer PIN screen has replaced it.
        currentInstance = this;

        if (mode.equals("set")) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            showStep(STEP_NEW, "Bitte geben Sie einen neuen PIN ein");
        } else if (mode.equals("edit") || mode.equals("remove")) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            showStep(STEP_CURRENT, "Bitte geben Sie Ihren aktuellen PIN ein");
        } else {
            // Sperrbildschirm
            Globals.setLockScreenPresent(true);
            // LockScreenPresent is also set when the start opened this screen rather than
            // ActivityLock, so this screen's own onResume opens no second PIN screen.
            showStep(STEP_CURRENT, "Bitte geben Sie Ihren PIN ein");
            startFingerprint();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityLock.getInstance(this, getApplicationContext()).startTimer();
        Globals.setLastActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on the lock screen itself; stopTimer finds LockScreenPresent true there and
        // opens nothing.
        ActivityLock.getInstance(this, getApplicationContext()).stopTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentInstance == this) {
            currentInstance = null;
        }
    }

    private void startFingerprint() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Fingerprint unlock is opt-in through pin_code_touch_access, which "remove" deletes
        // together with the PIN.
        if (!sharedPref.getBoolean("pin_code_touch_access", false)) {
            return;
        }

        // FingerprintManager exists only from API 23 (M) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

            // Without the service, the permission or an enrolled finger, the screen stays on PIN
            // entry and shows nothing about it.
            if (fingerprintManager != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                if (fingerprintManager.hasEnrolledFingerprints()) {
                    new FingerprintHandler(this).startAuth(fingerprintManager, null);
                }
            }
        }
    }

    private void showStep(int newStep, String prompt) {
        step = newStep;
        textPassCodeTitle.setText(prompt);
        // Clearing the field at every step keeps one entry from being read again as the next one.
        textPassCode.setText("");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.buttonPassCode) {
            return;
        }

        String PIN = textPassCode.getText().toString();
        // An empty entry is turned away before any step, so it neither counts as a wrong PIN nor
        // becomes a new one.
        if (PIN.length() == 0) {
            textPassCodeTitle.setText("Bitte geben Sie einen PIN ein");
            return;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        switch (step) {
            case STEP_CURRENT:
                // With no stored PIN, getString returns null and every entry counts as wrong, so
                // edit, remove and enter all stay on this step.
                if (!PIN.equals(sharedPref.getString("pin_code", null))) {
                    showStep(STEP_CURRENT, "Falscher PIN, bitte erneut eingeben");
                } else if (mode.equals("edit")) {
                    showStep(STEP_NEW, "Bitte geben Sie einen neuen PIN ein");
                } else if (mode.equals("remove")) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.remove("pin_code");
                    editor.remove("pin_code_enabled");
                    editor.remove("pin_code_touch_access");
                    // commit writes synchronously, so the keys are gone before the screen closes.
                    editor.commit();
                    finish();
                } else {
                    unlock();
                }
                break;
            case STEP_NEW:
                newPIN = PIN;
                showStep(STEP_REPEAT, "Bitte wiederholen Sie den neuen PIN");
                break;
            case STEP_REPEAT:
                // Example: STEP_NEW takes 1234 and STEP_REPEAT gets 1243, so the flow goes back to
                // STEP_NEW and the next entry overwrites newPIN.
                if (PIN.equals(newPIN)) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("pin_code", PIN);
                    // ActivityLock checks pin_code_enabled before locking, so the PIN takes effect
                    // only once this is saved.
                    editor.putBoolean("pin_code_enabled", true);
                    editor.commit();
                    finish();
                } else {
                    showStep(STEP_NEW, "Die PINs stimmen nicht überein, bitte neuen PIN eingeben");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Right PIN or fingerprint in mode "enter": back to the covered screen, or on to the overview
     * when the start opened this screen.
     */
    private void unlock() {
        // All three flags are reset before finishing; with TouchAccessGranted back to false, a
        // later fingerprint must be granted again before TouchAccessDone unlocks.
        Globals.setAppIsLocked(false);
        Globals.setLockScreenPresent(false);
        Globals.setTouchAccessGranted(false);

        if (openedAtStart) {
            Intent intent = new Intent(this, UebersichtActivity.class);
            // NEW_TASK with CLEAR_TASK replaces this task with the overview, so Back from there
            // does not return to the PIN screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * Called by FingerprintHandler after a recognised fingerprint.
     */
    public static void TouchAccessDone(Context context) {
        PassCodeActivity activity = currentInstance;
        // currentInstance is null once the screen is destroyed, and the set, edit and remove
        // screens ignore fingerprints, so only a shown lock screen unlocks.
        if (activity != null && activity.mode.equals("enter") && Boolean.TRUE.equals(Globals.getTouchAccessGranted())) {
            activity.unlock();
        }
    }

    @Override
    public void onBackPressed() {
        // Every other mode closes normally, and the stored PIN stays as it was unless a step
        // already committed a change.
        if (mode.equals("enter")) {
            // Die Sperre bleibt: die App geht nur in den Hintergrund
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings modes enable the Up arrow; on the lock screen the item falls through
        // to the superclass.
        if (item.getItemId() == android.R.id.home && !mode.equals("enter")) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
