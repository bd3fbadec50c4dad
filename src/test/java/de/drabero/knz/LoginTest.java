/*
 * Covers login, the form's own checks, password reset and logout against the test backend. Login
 * state is checked in two places: the default shared preferences, which hold UserID and
 * UserSession, and the global g object. The overview's navigation menu tells a member, who has a
 * dates entry, from a visitor. Backend replies appear as alert dialogs, and because they arrive
 * asynchronously the test waits for them by title.
 */
package de.drabero.knz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.example.lukasz.knz.R;
import com.google.android.material.navigation.NavigationView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Login, password reset and logout. */
public class LoginTest extends AppTestBase {

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void submit(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.textEmail)).setText(email);
        ((EditText) login.findViewById(R.id.textPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
    }

    private static AlertDialog waitForDialog(String title) {
        // Polls until the latest alert dialog carries the given title, so an earlier dialog with
        // another title does not end the wait.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void loginStoresTheSessionAndOpensTheMemberOverview() {
        ProfilLoginActivity login = start(ProfilLoginActivity.class);
        submit(login, MEMBER_EMAIL, MEMBER_PASSWORD);
        // The login screen finishes only after the login has gone through.
        waitUntil(login::isFinishing);

        assertEquals("1", preferences().getString("UserID", null));
        assertEquals(g.getSession(), preferences().getString("UserSession", null));
        // Matching strings alone would also pass if both were empty, so the session must also hold
        // something.
        assertFalse(g.getSession().isEmpty());
        Activity overview = next(login);
        assertEquals(UebersichtActivity.class, overview.getClass());
        // Only a member's navigation menu has the dates item; the logout test checks that it is
        // gone.
        assertNotNull(((NavigationView) overview.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_termine));
        waitForText(overview, "Termine");
    }

    @Test
    public void formChecksSendNothingAndAWrongPasswordIsRefused() {
        ProfilLoginActivity login = start(ProfilLoginActivity.class);
        EditText email = login.findViewById(R.id.textEmail);
        EditText password = login.findViewById(R.id.textPassword);

        submit(login, "", "");
        assertEquals("Pflichtfeld", email.getError().toString());
        assertEquals("Pflichtfeld", password.getError().toString());
        submit(login, "thomas.berger.knz-club.example", MEMBER_PASSWORD);
        assertEquals("Ungültige E-Mail Adresse", email.getError().toString());
        // Once the password field is filled, its error is cleared, even though the form still
        // fails on the address.
        assertNull(password.getError());

        // Were either form sent, the backend's "wrong password" would show a dialog of its own.
        submit(login, MEMBER_EMAIL, "Helau2026");
        AlertDialog refused = waitForDialog("Anmeldung fehlgeschlagen");
        // Only one dialog appears in the whole test, which shows that neither invalid form reached
        // the backend.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(shadowOf(refused).getMessage().toString().contains("nicht gefunden"));
        // Comparing with Boolean.TRUE also counts a null value as not logged in.
        assertFalse(Boolean.TRUE.equals(g.getIsLoggedIn()));
        assertNull(preferences().getString("UserID", null));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void passwordResetAnswersUnknownAddressAndReplacesThePassword() {
        ProfilLoginActivity login = start(ProfilLoginActivity.class);
        login.findViewById(R.id.buttonPasswordForget).performClick();
        Activity reset = next(login);
        EditText email = reset.findViewById(R.id.textEmail);

        email.setText("niemand.knz-club.example");
        reset.findViewById(R.id.buttonDone).performClick();
        assertEquals("Ungültige E-Mail Adresse", email.getError().toString());

        // A well-formed address that the backend does not know passes the form check and gets the
        // backend's error dialog.
        email.setText("niemand@knz-club.example");
        reset.findViewById(R.id.buttonDone).performClick();
        AlertDialog unknown = waitForDialog("Fehler");
        assertTrue(shadowOf(unknown).getMessage().toString().contains("E-Mail Adresse konnte nicht gefunden werden"));

        email.setText(MEMBER_EMAIL);
        reset.findViewById(R.id.buttonDone).performClick();
        AlertDialog done = waitForDialog("Passwort zurückgesetzt");
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the reset dialog closes the reset screen.
        waitUntil(reset::isFinishing);

        // The old password is refused after the reset, which shows the backend replaced it.
        submit(login, MEMBER_EMAIL, MEMBER_PASSWORD);
        waitForDialog("Anmeldung fehlgeschlagen");
        assertFalse(Boolean.TRUE.equals(g.getIsLoggedIn()));
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToTheVisitorOverview() throws Exception {
        loginAsMember();
        String session = g.getSession();
        ProfilActivity profile = start(ProfilActivity.class);
        shadowOf(profile).clickMenuItem(R.id.profil_abmelden);
        waitUntil(profile::isFinishing);

        assertFalse(g.getIsLoggedIn());
        // Both keys are removed, not just emptied.
        assertFalse(preferences().contains("UserID"));
        assertFalse(preferences().contains("UserSession"));
        HttpURLConnection call = (HttpURLConnection) new URL(g.getAPIURL() + "?type=profile_detail_get&api_key="
                + g.getAPIKey() + "&user_id=1&session=" + session).openConnection();
        // A request with the old session is answered with 401, so logout ended the session on the
        // backend as well as in the app.
        assertEquals(401, call.getResponseCode());

        Activity overview = next(profile);
        assertEquals(UebersichtActivity.class, overview.getClass());
        assertNull(((NavigationView) overview.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_termine));
    }
}
