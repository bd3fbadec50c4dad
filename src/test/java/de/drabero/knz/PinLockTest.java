/*
 * Drives the PIN feature through the settings and PassCodeActivity screens and checks the stored
 * preferences "pin_code", "pin_code_enabled" and "pin_code_touch_access". The settings test runs
 * the set, edit and remove modes in turn. Each mode is started from a settings control with the
 * mode as an intent extra, and settings are opened anew after each step so their switches show the
 * stored state. The lock tests move a ProfilActivity controller to the background, advance the
 * main looper by about ActivityLock.LOCK_TIME and bring it back, then read whether a PIN screen in
 * "enter" mode was started and what Globals.getAppIsLocked reports. Fingerprint support is set up
 * through Robolectric's fingerprint manager shadow and a granted permission.
 */
package de.drabero.knz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.example.lukasz.knz.R;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowFingerprintManager;

/** PIN on, change and off in the settings, the fingerprint switch, and the lock after the background. */
public class PinLockTest extends AppTestBase {

    /**
     * The preference store that every assertion and setPin here read and write.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Shadow of the FingerprintManager got from the given context; aFingerprintUnlocks passes the
     * lock screen, so the success is reported through the manager of that screen.
     */
    private static ShadowFingerprintManager fingerprintReader(Context context) {
        return Shadow.extract(context.getSystemService(FingerprintManager.class));
    }

    /**
     * Both the permission and an enrolled fingerprint are set. Even so, the switch stays hidden
     * until a PIN is on, as the first checks of the settings test show.
     */
    private static void enrolFingerprint() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        fingerprintReader(RuntimeEnvironment.getApplication()).setHasEnrolledFingerprints(true);
    }

    /** Types the PIN on the PIN screen and returns what the screen asks next. */
    private static String enter(Activity passCode, String pin) {
        ((EditText) passCode.findViewById(R.id.textPassCode)).setText(pin);
        // The title shows the next prompt, so the returned text tells how the screen judged the
        // entry.
        passCode.findViewById(R.id.buttonPassCode).performClick();
        return ((TextView) passCode.findViewById(R.id.textPassCodeTitle)).getText().toString();
    }

    /**
     * Clicks the given settings control and checks that it started PassCodeActivity with the
     * expected "mode" extra.
     */
    private static Activity passCodeFrom(Activity settings, int view, String mode) {
        settings.findViewById(view).performClick();
        Activity passCode = next(settings);
        assertEquals(PassCodeActivity.class, passCode.getClass());
        assertEquals(mode, passCode.getIntent().getStringExtra("mode"));
        return passCode;
    }

    private static Activity settings() {
        return start(ProfilEditEinstellungenActivity.class);
    }

    @Test
    public void settingsTurnThePinOnChangeItAndTurnItOff() {
        loginAsMember();
        enrolFingerprint();
        ProfilActivity profile = start(ProfilActivity.class);
        profile.findViewById(R.id.buttonEinstellungen).performClick();
        Activity settings = next(profile);
        assertFalse(((CompoundButton) settings.findViewById(R.id.switchPINCode)).isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.layoutPINCodeEdit).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.switchFingerprint).getVisibility());

        Activity set = passCodeFrom(settings, R.id.switchPINCode, "set");
        // In set mode the first entry asks for a repeat. A repeat that does not match starts over
        // with a new PIN and keeps the screen open; only a matching pair finishes it and stores
        // the PIN.
        assertEquals("Bitte wiederholen Sie den neuen PIN", enter(set, "1234"));
        assertEquals("Die PINs stimmen nicht überein, bitte neuen PIN eingeben", enter(set, "4321"));
        assertFalse(set.isFinishing());
        enter(set, "2468");
        enter(set, "2468");
        assertTrue(set.isFinishing());
        assertEquals("2468", preferences().getString("pin_code", null));

        // A new settings instance reads the stored state, so the switch now shows the PIN as on.
        settings = settings();
        assertTrue(((CompoundButton) settings.findViewById(R.id.switchPINCode)).isChecked());
        Activity edit = passCodeFrom(settings, R.id.buttonPINCodeEdit, "edit");
        // Edit mode asks for the current PIN first. A wrong one repeats that prompt; the right one
        // leads to a new PIN, which is entered twice.
        assertEquals("Falscher PIN, bitte erneut eingeben", enter(edit, "1234"));
        assertEquals("Bitte geben Sie einen neuen PIN ein", enter(edit, "2468"));
        enter(edit, "1357");
        enter(edit, "1357");
        assertTrue(edit.isFinishing());
        assertEquals("1357", preferences().getString("pin_code", null));

        CompoundButton fingerprint = settings().findViewById(R.id.switchFingerprint);
        assertEquals(View.VISIBLE, fingerprint.getVisibility());
        assertFalse(fingerprint.isChecked());
        // Each tap of the fingerprint switch writes "pin_code_touch_access" at once, without a
        // save step.
        fingerprint.performClick();
        assertTrue(preferences().getBoolean("pin_code_touch_access", false));
        fingerprint = settings().findViewById(R.id.switchFingerprint);
        assertTrue(fingerprint.isChecked());
        fingerprint.performClick();
        assertFalse(preferences().getBoolean("pin_code_touch_access", false));
        fingerprint.performClick(); // on again: removing the PIN must clear it

        settings = settings();
        Activity remove = passCodeFrom(settings, R.id.switchPINCode, "remove");
        // Removing needs the current PIN: the old "2468" is refused and only "1357" finishes the
        // screen.
        assertEquals("Falscher PIN, bitte erneut eingeben", enter(remove, "2468"));
        assertFalse(remove.isFinishing());
        enter(remove, "1357");
        assertTrue(remove.isFinishing());
        // Removal clears both the PIN and the fingerprint flag that was left on before.
        assertFalse(preferences().contains("pin_code"));
        assertFalse(preferences().contains("pin_code_touch_access"));
        settings = settings();
        assertFalse(((CompoundButton) settings.findViewById(R.id.switchPINCode)).isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.switchFingerprint).getVisibility());
    }

    /** Leaves the member screen for the given time and comes back to it; returns the screen the app opened, or null. */
    private static Activity backAfter(ActivityController<ProfilActivity> screen, long millis) {
        // Clears earlier starts, so the peek below sees only a start caused by coming back.
        shadowOf(screen.get()).clearNextStartedActivities();
        screen.pause().stop();
        // Advancing the main looper's clock stands for the time spent in the background. The lock
        // is decided on restart and resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        screen.restart().resume();
        return shadowOf(screen.get()).peekNextStartedActivity() == null ? null : next(screen.get());
    }

    private static void setPin(String pin) {
        // commit() writes synchronously, so the next lifecycle step already sees the PIN as on.
        preferences().edit().putString("pin_code", pin).putBoolean("pin_code_enabled", true).commit();
    }

    @Test
    public void theLockCoversAMemberScreenAfterTheBackgroundUntilTheRightPin() {
        loginAsMember();
        ActivityController<ProfilActivity> profile = Robolectric.buildActivity(ProfilActivity.class).setup();
        // Without a PIN, even a full LOCK_TIME in the background opens no lock.
        assertNull("no PIN, no lock", backAfter(profile, ActivityLock.LOCK_TIME));

        setPin("2468");
        // 1000 ms short of LOCK_TIME gives no lock, while exactly LOCK_TIME does, so the limit
        // counts as reached when equal.
        assertNull("back in time, no lock", backAfter(profile, ActivityLock.LOCK_TIME - 1000));
        Activity lock = backAfter(profile, ActivityLock.LOCK_TIME);
        assertEquals(PassCodeActivity.class, lock.getClass());
        assertEquals("enter", lock.getIntent().getStringExtra("mode"));

        assertEquals("Falscher PIN, bitte erneut eingeben", enter(lock, "1357"));
        // Back does not close the lock screen, and the app stays locked after a wrong PIN.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        assertTrue(Globals.getAppIsLocked());

        enter(lock, "2468");
        assertTrue(lock.isFinishing());
        // The right PIN finishes the lock without starting another screen, so the profile
        // underneath, still alive, is shown again.
        assertNull(shadowOf(lock).getNextStartedActivity());
        assertFalse(Globals.getAppIsLocked());
        assertFalse(profile.get().isFinishing());
    }

    /** A screen that a dialog (a permission request, say) only paused is in use again once back: no lock. */
    @Test
    public void aScreenOnlyPausedIsNotLockedWhileInUse() {
        loginAsMember();
        setPin("2468");
        for (Class<? extends Activity> screen : List.of(MitgliedActivity.class, TerminActivity.class, UebersichtActivity.class,
                ProfilEditKontaktdatenActivity.class, ProfilEditKontodatenActivity.class)) {
            // The "item_id" extra lets the detail screens among these start as they would from a
            // list.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("item_id", "1");
            // Pause and resume without stop, as when a dialog covers the screen, then a full
            // LOCK_TIME passes.
            Robolectric.buildActivity(screen, intent).setup().pause().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ActivityLock.LOCK_TIME));
            // assertNull rather than assertFalse: no lock state may be recorded at all. The class
            // name is the message, so a failure names the screen.
            assertNull(screen.getSimpleName(), Globals.getAppIsLocked());
        }
    }

    /** On a device without fingerprint hardware the settings offer no fingerprint switch. */
    @Test
    public void settingsWithoutFingerprintHardwareOfferNoSwitch() {
        loginAsMember();
        setPin("2468");
        ActivityController<ProfilEditEinstellungenActivity> settings = Robolectric.buildActivity(ProfilEditEinstellungenActivity.class).setup();
        ((ShadowContextImpl) Shadow.extract(settings.get().getBaseContext())).removeSystemService(Context.FINGERPRINT_SERVICE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        settings.pause().resume();
        assertEquals(View.GONE, settings.get().findViewById(R.id.switchFingerprint).getVisibility());
    }

    @Test
    public void aFingerprintUnlocks() {
        loginAsMember();
        enrolFingerprint();
        setPin("2468");
        preferences().edit().putBoolean("pin_code_touch_access", true).commit();
        ActivityController<ProfilActivity> profile = Robolectric.buildActivity(ProfilActivity.class).setup();
        Activity lock = backAfter(profile, ActivityLock.LOCK_TIME);

        // Reports a successful fingerprint to the lock screen's pending authentication; the lock
        // must finish without a PIN and start nothing.
        fingerprintReader(lock).authenticationSucceeds();
        assertTrue(lock.isFinishing());
        assertFalse(Globals.getAppIsLocked());
        assertNull(shadowOf(lock).getNextStartedActivity());
    }
}
