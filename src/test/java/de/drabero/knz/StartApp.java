/*
 * Walks through the app and prints what it shows rather than checking it: each screen reached is
 * printed with its text, indented under its class name. launch starts LoadingActivity, moves the
 * main looper past the splash delay and returns the screen the splash opened. The middle part logs
 * the visitor in through the Informationen screen. A second launch then has to bring up the member
 * overview from the stored login.
 */
package de.drabero.knz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.example.lukasz.knz.R;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.Test;

/**
 * The start (README): runs the app from its launcher screen against the backend stand-in, follows the
 * screens the app itself opens and prints what each shows. First as a visitor; then the visitor logs in
 * through Informationen > Profil with the seed member; then a fresh start with the stored login.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        System.out.println("== backend stand-in at " + backend.baseUrl());

        Activity overview = launch();
        print(overview, waitForText(overview, "Veranstaltungen"));

        ((NavigationView) overview.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_informationen, 0);
        Activity information = next(overview);
        print(information, shows(information));
        information.findViewById(R.id.buttonProfil).performClick();
        Activity login = next(information);
        ((EditText) login.findViewById(R.id.textEmail)).setText(MEMBER_EMAIL);
        ((EditText) login.findViewById(R.id.textPassword)).setText(MEMBER_PASSWORD);
        login.findViewById(R.id.buttonLogin).performClick();
        // The login counts as done once the login screen has started another screen or is
        // finishing.
        waitUntil(() -> shadowOf(login).getNextStartedActivity() != null || login.isFinishing());
        System.out.println("== logged in as " + MEMBER_EMAIL + " (user " + g.getUserID() + ")");

        System.out.println("== fresh start with the stored login");
        // Only the logged-in flag is cleared and the stored login is kept, so the next launch must
        // restore the member from what was stored.
        g.setIsLoggedIn(false);
        Activity memberOverview = launch();
        print(memberOverview, waitForText(memberOverview, "Termine"));
    }

    /** LoadingActivity as the launcher starts it; its splash waits 2 s before it moves on. */
    private Activity launch() {
        Activity loading = start(LoadingActivity.class);
        print(loading, shows(loading));
        // 2100 ms of main-looper time, just past the splash's 2 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        waitUntil(() -> loading.isFinishing());
        return next(loading);
    }

    private static void print(Activity activity, String text) {
        System.out.println("== " + activity.getClass().getSimpleName());
        // (?m)^ matches at every line start, so each printed line gets three leading spaces.
        System.out.println(text.trim().replaceAll("(?m)^", "   "));
    }
}
