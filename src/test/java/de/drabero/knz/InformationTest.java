/*
 * Presses every button of the information screen and of its version screen, and checks the intent
 * each one starts: activities, mail choosers, web views and a share. The profile button is pressed
 * once before and once after logging in on the same screen instance. This shows that its target
 * depends on the login state at the moment of the click.
 */
package de.drabero.knz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.lukasz.knz.R;

import org.junit.Test;

public class InformationTest extends AppTestBase {

    @Test
    public void buttonsStartWhatTheyName() {
        Activity information = start(InformationActivity.class);

        // Without a session, the profile button leads to the login screen.
        assertEquals(ProfilLoginActivity.class.getName(), click(information, R.id.buttonProfil).getComponent().getClassName());
        assertMail(click(information, R.id.buttonHilfe), "support@company.example", "Vereins App Kontakt");
        assertMail(click(information, R.id.buttonFehlerMelden), "support@company.example", "Vereins App Fehler-Report");
        assertView(click(information, R.id.buttonBewerten), "https://play.google.com/store/apps/details?id=com.example.app");
        assertView(click(information, R.id.buttonDatenschutz), "http://www.club-website.example/datenschutz.html");
        assertView(click(information, R.id.buttonImpressum), "http://www.club-website.example/impressum.html");
        assertView(click(information, R.id.buttonInternetseite), "http://www.club-website.example");
        Intent share = click(information, R.id.buttonTeilen);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Schau dir die neue Vereins App an: https://play.google.com/store/apps/details?id=com.example.app",
                share.getStringExtra(Intent.EXTRA_TEXT));

        information.findViewById(R.id.buttonVersion).performClick();
        Activity version = next(information);
        assertEquals(InformationenVersionActivity.class, version.getClass());
        // The version line comes from PixoAnalytics' version-and-build value, so the expected text
        // follows the running build.
        assertTrue(shows(version).contains("KNZ\nVersion " + PixoAnalytics.getInstance().getAppVersionBuild() + "\nKontakt\n"));
        assertMail(click(version, R.id.buttonKontakt), "info@company.example", "Kontaktanfrage");

        loginAsMember();
        // The same screen, now with a member session, opens the profile itself.
        assertEquals(ProfilActivity.class.getName(), click(information, R.id.buttonProfil).getComponent().getClassName());
    }

    private static Intent click(Activity screen, int button) {
        screen.findViewById(button).performClick();
        // Only the next started activity is taken, so each click is checked against the intent
        // that this click started.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void assertView(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** A chooser over a mail to the address with the subject. */
    private static void assertMail(Intent chooser, String address, String subject) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as its EXTRA_INTENT extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        // The address is the scheme-specific part of the mailto URI.
        assertEquals(address, mail.getData().getSchemeSpecificPart());
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
