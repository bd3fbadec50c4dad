/*
 * Tests the contact, work, bank, data sharing and password screens of the profile, each opened by
 * openFromProfile after a member login. Invalid forms are saved while g holds user id "2", so a
 * form sent by mistake would show an extra AlertDialog. errorDialogs then counts every AlertDialog
 * of the test, and the expected total of 1 is only the intended one. saveAsWrongUser lets a valid
 * form reach the backend with the wrong id and restores id "1". saveAndReopen then saves for real,
 * waits for the screen to finish and starts a new instance, whose loaded fields show what was
 * stored.
 */
package de.drabero.knz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.lukasz.knz.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The profile's edit screens. Each one is opened from the profile, loads the member's data,
 * checks its form, answers "wrong user_id" with a dialog, and saves what the next opening shows.
 * The form checks run while the app holds a wrong user id: a form sent despite its errors would
 * bring a second error dialog.
 */
public class ProfileEditTest extends AppTestBase {

    /**
     * Message of the error dialog that follows the backend's "wrong user_id" answer.
     */
    private static final String UNEXPECTED = "Ein unerwarteter Fehler ist aufgetreten. Bitte versuchen Sie es erneut!";

    private static Activity openFromProfile(int button) {
        loginAsMember();
        ProfilActivity profile = start(ProfilActivity.class);
        profile.findViewById(button).performClick();
        // The screen that the profile button started.
        return next(profile);
    }

    private static EditText field(Activity screen, int id) {
        return screen.findViewById(id);
    }

    private static void waitForField(Activity screen, int id, String value) {
        // Waits until the field holds the value, meaning the load or save answer has reached the
        // screen.
        waitUntil(() -> field(screen, id).getText().toString().equals(value));
    }

    private static String error(Activity screen, int id) {
        CharSequence error = field(screen, id).getError();
        // Null when the field has no error, so assertNull checks that the field counts as valid.
        return error == null ? null : error.toString();
    }

    private static void save(Activity screen) {
        // The menu item profil_edit_finish is the save action of every edit screen.
        shadowOf(screen).clickMenuItem(R.id.profil_edit_finish);
    }

    /** Saves while the app holds another member's id: the backend refuses, the screen says so and stays. */
    private void saveAsWrongUser(Activity screen, String message) {
        // Id "2" is not the logged-in member; it is reset to "1" at the end so later saves go
        // through.
        g.setUserID("2");
        save(screen);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fehler", shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertFalse(screen.isFinishing());
        g.setUserID("1");
    }

    private static long errorDialogs() {
        // Counts every AlertDialog shown during the test, the dialogs already dismissed included.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog).count();
    }

    private static <T extends Activity> T saveAndReopen(T screen) {
        save(screen);
        waitUntil(screen::isFinishing);
        // Unchecked cast: getClass() yields Class<? extends Activity>, but start builds the same
        // class as screen.
        @SuppressWarnings("unchecked")
        T reopened = (T) start(screen.getClass());
        return reopened;
    }

    @Test
    public void contactData() {
        Activity screen = openFromProfile(R.id.buttonKontaktdaten);
        waitForField(screen, R.id.textOrt, "Musterstadt");
        assertEquals("Herr", field(screen, R.id.textAnrede).getText().toString());
        assertEquals("Thomas", field(screen, R.id.textVorname).getText().toString());

        // Set before the invalid saves, so a form sent despite its errors would add a second error
        // dialog.
        g.setUserID("2");
        field(screen, R.id.textOrt).setText("");
        field(screen, R.id.textEmail).setText("thomas.berger.knz-club.example");
        save(screen);
        // An empty town is a required-field error, and an address without "@" is a format error.
        // Once emptied, the address counts as missing, so the address is required on this screen.
        assertEquals("Pflichtfeld", error(screen, R.id.textOrt));
        assertEquals("Ungültige E-Mail Adresse", error(screen, R.id.textEmail));
        field(screen, R.id.textEmail).setText("");
        save(screen);
        assertEquals("Pflichtfeld", error(screen, R.id.textEmail));

        field(screen, R.id.textOrt).setText("Neustadt");
        field(screen, R.id.textEmail).setText(MEMBER_EMAIL);
        saveAsWrongUser(screen, UNEXPECTED);

        Activity reopened = saveAndReopen(screen);
        waitForField(reopened, R.id.textOrt, "Neustadt");
        assertEquals("Herr", field(reopened, R.id.textAnrede).getText().toString());
        // One dialog in all, from saveAsWrongUser: none of the invalid saves reached the backend.
        assertEquals(1, errorDialogs());
    }

    /** Opens the sector choice once the screen has the sector list (it follows the profile). */
    private static MaterialDialog sectorChooser(Activity screen) {
        // Opens the chooser again until it lists 7 sectors, since that list arrives after the
        // profile. Shorter choosers are dismissed so they don't pile up, and the last one opened
        // is returned.
        waitUntil(() -> {
            field(screen, R.id.textBranche).performClick();
            MaterialDialog chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
            if (chooser.getItems().size() == 7) return true;
            chooser.dismiss();
            return false;
        });
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void workData() {
        Activity screen = openFromProfile(R.id.buttonBeruflich);
        waitForField(screen, R.id.textBeruf, "Tischlermeister");
        assertEquals("Handwerk", field(screen, R.id.textBranche).getText().toString());
        MaterialDialog sectors = sectorChooser(screen);
        // The entry preselected on opening is the sector shown in the field.
        assertEquals(1, sectors.getSelectedIndex());
        sectors.dismiss();

        g.setUserID("2");
        field(screen, R.id.textEmail).setText("info.berger-holzbau.example");
        save(screen);
        assertEquals("Ungültige E-Mail Adresse", error(screen, R.id.textEmail));
        field(screen, R.id.textEmail).setText("");
        // Here an empty address is accepted: it clears the earlier error and the form is sent,
        // unlike on the contact screen.
        saveAsWrongUser(screen, UNEXPECTED);
        assertNull(error(screen, R.id.textEmail));

        // Saved without touching the sector: it must stay the one shown.
        field(screen, R.id.textBeruf).setText("Zimmermeister");
        // The sector is left untouched, so the reopened screen must still show "Handwerk".
        Activity reopened = saveAndReopen(screen);
        waitForField(reopened, R.id.textBeruf, "Zimmermeister");
        assertEquals("Handwerk", field(reopened, R.id.textBranche).getText().toString());

        sectors = sectorChooser(reopened);
        // Chosen by name, so the test does not rely on the position of "Handel" in the list.
        sectors.setSelectedIndex(sectors.getItems().indexOf("Handel"));
        sectors.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Handel", field(reopened, R.id.textBranche).getText().toString());
        waitForField(saveAndReopen(reopened), R.id.textBranche, "Handel");
        assertEquals(1, errorDialogs());
    }

    @Test
    public void bankData() {
        Activity screen = openFromProfile(R.id.buttonKontodaten);
        waitForField(screen, R.id.textIBAN, "DE02123456781234567890");
        assertEquals("Sparkasse Musterstadt", field(screen, R.id.textBank).getText().toString());

        g.setUserID("2");
        field(screen, R.id.textIBAN).setText("");
        field(screen, R.id.textKontonummer).setText("");
        save(screen);
        assertEquals("Pflichtfeld", error(screen, R.id.textIBAN));
        // The IBAN is required, while the account number may be left empty.
        assertNull(error(screen, R.id.textKontonummer));
        field(screen, R.id.textIBAN).setText("DE89370400440532013000");
        saveAsWrongUser(screen, UNEXPECTED);

        Activity reopened = saveAndReopen(screen);
        waitForField(reopened, R.id.textIBAN, "DE89370400440532013000");
        // The empty account number was saved as empty.
        assertEquals("", field(reopened, R.id.textKontonummer).getText().toString());
        assertEquals(1, errorDialogs());
    }

    @Test
    public void dataSharing() {
        Activity screen = openFromProfile(R.id.buttonDatenfreigabe);
        CompoundButton image = screen.findViewById(R.id.switchPrivacyImage);
        // The image switch being checked shows that the member's settings have loaded.
        waitUntil(image::isChecked);
        assertTrue(((CompoundButton) screen.findViewById(R.id.switchPrivacyWork)).isChecked());

        image.setChecked(false);
        saveAsWrongUser(screen, UNEXPECTED);

        Activity reopened = saveAndReopen(screen);
        CompoundButton work = reopened.findViewById(R.id.switchPrivacyWork);
        waitUntil(work::isChecked);
        assertFalse(((CompoundButton) reopened.findViewById(R.id.switchPrivacyImage)).isChecked());
    }

    @Test
    public void password() {
        Activity screen = openFromProfile(R.id.buttonPasswort);
        int current = R.id.textAktuellesPassword, fresh = R.id.textNeuesPassword, repeat = R.id.textNeuesPasswordWiederholen;

        // With all three fields empty, each one gets the required-field error.
        save(screen);
        assertEquals("Pflichtfeld", error(screen, current));
        assertEquals("Pflichtfeld", error(screen, fresh));
        assertEquals("Pflichtfeld", error(screen, repeat));

        field(screen, current).setText("Helau2026");
        field(screen, fresh).setText("Alaaf");
        field(screen, repeat).setText("Alaaf");
        save(screen);
        // "Alaaf" is refused for both new fields, and "Alaaf2028" passes this check.
        assertEquals("Ungültiges Passwort", error(screen, fresh));
        assertEquals("Ungültiges Passwort", error(screen, repeat));
        field(screen, fresh).setText("Alaaf2028");
        field(screen, repeat).setText("Alaaf2029");
        save(screen);
        assertNull(error(screen, fresh));
        // A mismatch is shown only on the repeat field.
        assertEquals("Passwörter stimmen nicht überein", error(screen, repeat));

        // A wrong current password: the backend answers "wrong user_id or password".
        field(screen, repeat).setText("Alaaf2028");
        save(screen);
        // Here the form is valid and reaches the backend, which refuses the wrong current
        // password, so this dialog is the test's only error dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Das von Ihnen eingegebene Passwort stimmt nicht mit Ihrem aktuellen Passwort überein!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        field(screen, current).setText(MEMBER_PASSWORD);
        save(screen);
        waitUntil(screen::isFinishing);
        assertEquals(1, errorDialogs());

        // Logs out and logs in with the new password, which shows that the backend stored it.
        g.setIsLoggedIn(false);
        Activity login = start(ProfilLoginActivity.class);
        field(login, R.id.textEmail).setText(MEMBER_EMAIL);
        field(login, R.id.textPassword).setText("Alaaf2028");
        login.findViewById(R.id.buttonLogin).performClick();
        waitUntil(() -> g.getIsLoggedIn());
    }
}
