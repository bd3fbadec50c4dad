/*
 * Cold starts through LoadingActivity in five states, each set up before coldStart: a visitor, a
 * stored member login, a stored session the backend does not know, a backend that answers every
 * call with 503 and a JSON error, and a stored login with a PIN. Each test checks which screen the
 * splash opened and whether the overview shows the member-only sections headed "Alle Termine" and
 * "Alle Mitteilungen". Where it matters, a test also checks what reached the backend (the
 * analytics records and the push token) or which login keys were removed from the preferences.
 */
package de.drabero.knz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.example.lukasz.knz.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The start from LoadingActivity, with and without a stored login, with a PIN, with a lost session. */
public class StartTest extends AppTestBase {

    private static SharedPreferences prefs() {
        // These are the default shared preferences, in which these tests read and write the keys
        // UserID, UserSession, pin_code and pin_code_enabled.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void visitorStartShowsPublicOverviewAndSendsAnalytics() throws Exception {
        Activity overview = next(coldStart());

        assertTrue(overview instanceof UebersichtActivity);
        String shown = waitForText(overview, "Alle Veranstaltungen");
        assertTrue(shown.contains("Neue Uniformen für die Tanzgarde"));
        // The backend builds the "Alle Termine" group only for a session's member, so its absence
        // shows that the public overview was loaded.
        assertFalse(shown.contains("Alle Termine"));

        // One start sends exactly one set_activity record, and without a login its user_id is
        // empty.
        waitUntil(() -> backend.activities().length() == 1);
        JSONObject record = backend.activities().getJSONObject(0);
        assertEquals("visitor", record.getString("user_type"));
        assertEquals("", record.getString("user_id"));
        assertEquals("Android", record.getString("os"));
    }

    @Test
    public void storedLoginStartChecksProfileAndShowsMemberOverview() throws Exception {
        loginAsMember();
        // The login itself leaves one record, so the record from the start is the second one, at
        // index 1.
        waitUntil(() -> backend.activities().length() == 1);

        Activity overview = next(coldStart());

        assertTrue(g.getIsLoggedIn());
        assertEquals("1", g.getUserID());
        assertTrue(waitForText(overview, "Alle Termine").contains("Alle Mitteilungen"));
        String token = InstanceID.getInstance(overview).getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        // The backend keeps the push_token sent with the member's last profile_get, so a match
        // shows that the start ran the profile check with this device's token.
        assertEquals(token, backend.pushToken("1"));
        waitUntil(() -> backend.activities().length() == 2);
        JSONObject record = backend.activities().getJSONObject(1);
        assertEquals("member", record.getString("user_type"));
        assertEquals("1", record.getString("user_id"));
    }

    @Test
    public void goneSessionClearsStoredLoginAndShowsVisitorOverview() {
        loginAsMember();
        // This is a session the backend never issued, and get.php answers it with 401.
        prefs().edit().putString("UserSession", "0123456789abcdef0123456789abcdef").commit();

        LoadingActivity splash = coldStart();

        assertFalse(prefs().contains("UserID"));
        assertFalse(prefs().contains("UserSession"));
        assertFalse(g.getIsLoggedIn());
        Activity overview = next(splash);
        String shown = waitForText(overview, "Alle Veranstaltungen");
        assertFalse(shown.contains("Alle Termine"));
    }

    /** A profile check answered with an error in JSON (a server in maintenance) still leads on from the splash. */
    @Test
    public void profileCheckErrorWithJsonBodyLeadsOn() throws Exception {
        loginAsMember();
        // Port 0 takes any free loopback port, and every path there answers 503 with a JSON error
        // body.
        HttpServer maintenance = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        maintenance.createContext("/", exchange -> {
            byte[] body = "{\"error\":\"Wartungsarbeiten\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        maintenance.start();
        try {
            g.setAPIURL("http://127.0.0.1:" + maintenance.getAddress().getPort() + "/api/1.0/get.php");
            Activity overview = next(coldStart());
            assertTrue(overview instanceof UebersichtActivity);
            // The failed check leaves the member logged out, yet it still leads to the overview.
            assertFalse(g.getIsLoggedIn());
        } finally {
            // The server is stopped in finally, so it is gone even when an assertion fails.
            maintenance.stop(0);
        }
    }

    @Test
    public void storedLoginWithPinOpensPinScreenAndOnlyTheRightPinPasses() {
        loginAsMember();
        prefs().edit().putString("pin_code", "4711").putBoolean("pin_code_enabled", true).commit();

        Activity pinScreen = next(coldStart());

        assertTrue(pinScreen instanceof PassCodeActivity);
        assertEquals("enter", pinScreen.getIntent().getStringExtra("mode"));
        assertTrue(Globals.getAppIsLocked());
        // Cleared so that the null check below sees only what the wrong PIN started.
        shadowOf(pinScreen).clearNextStartedActivities();
        EditText pin = pinScreen.findViewById(R.id.textPassCode);
        pin.setText("1234");
        pinScreen.findViewById(R.id.buttonPassCode).performClick();
        assertTrue(shows(pinScreen).contains("Falscher PIN"));
        assertNull(shadowOf(pinScreen).getNextStartedActivity());
        assertFalse(pinScreen.isFinishing());
        assertTrue(Globals.getAppIsLocked());

        pin.setText("4711");
        pinScreen.findViewById(R.id.buttonPassCode).performClick();

        // The lock is lifted and the overview opened only after 4711, the stored PIN.
        assertFalse(Globals.getAppIsLocked());
        Activity overview = next(pinScreen);
        assertTrue(overview instanceof UebersichtActivity);
        waitForText(overview, "Alle Termine");
    }
}
