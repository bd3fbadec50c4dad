/*
 * Checks the overview's drawer menu: the items a visitor sees, the longer member menu after a
 * login, and which screen each item starts. opens clears earlier started intents, performs the
 * item and turns the next started intent into a class, so every item is checked against exactly
 * the screen it launched. The member test logs in while the overview already exists and pauses and
 * resumes it, which shows the menu is rebuilt on resume rather than only on creation.
 */
package de.drabero.knz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import com.example.lukasz.knz.R;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The drawer of the overview, its visitor and member menus and the screen each item opens. */
public class NavigationTest extends AppTestBase {

    private static Menu menu(Activity overview) {
        return ((NavigationView) overview.findViewById(R.id.nav_view)).getMenu();
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        // Titles are read in menu order, so the assertions also check the order of the items.
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** Picks the item and returns the screen it started (null for none). */
    private static Class<?> opens(Activity overview, int item) throws ClassNotFoundException {
        // Clearing first ensures an intent left by an earlier item cannot be mistaken for this
        // item's.
        shadowOf(overview).clearNextStartedActivities();
        menu(overview).performIdentifierAction(item, 0);
        Intent intent = shadowOf(overview).getNextStartedActivity();
        // The intent names its target by class name, so it is resolved to a Class for comparison
        // with the activity class literals.
        return intent == null ? null : Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void visitorMenuItemsOpenTheirScreens() throws Exception {
        Activity overview = start(UebersichtActivity.class);

        assertEquals(Arrays.asList("Übersicht", "Aktuelles", "Veranstaltungen", "Mitglieder", "Informationen"), titles(menu(overview)));
        assertEquals(HoehepunkteActivity.class, opens(overview, R.id.nav_hoehepunkte));
        assertEquals(VeranstaltungenActivity.class, opens(overview, R.id.nav_veranstaltungen));
        assertEquals(MitgliederPublicActivity.class, opens(overview, R.id.nav_mitglieder));
        assertEquals(InformationActivity.class, opens(overview, R.id.nav_informationen));
        // The overview item starts nothing, since the overview is already the current screen.
        assertNull(opens(overview, R.id.nav_uebersicht));
        // The overview's own content loads too: its events section holds the seed's news title.
        assertTrue(waitForText(overview, "Alle Veranstaltungen").contains("Neue Uniformen für die Tanzgarde"));
    }

    /** The menu is rebuilt when the overview comes back: after a login elsewhere it is the member menu. */
    @Test
    public void memberMenuAfterLoginOpensMemberScreens() throws Exception {
        // The overview is created while logged out, then the login happens while it is still
        // alive.
        ActivityController<UebersichtActivity> controller = Robolectric.buildActivity(UebersichtActivity.class).setup();
        loginAsMember();
        // Pausing and resuming stands for returning to the overview, which rebuilds the menu with
        // the member items.
        controller.pause().resume();
        Activity overview = controller.get();

        assertEquals(Arrays.asList("Übersicht", "Aktuelles", "Veranstaltungen", "Auftritte", "Termine", "Mitglieder",
                "Mitteilungen", "Informationen"), titles(menu(overview)));
        assertEquals(HoehepunkteActivity.class, opens(overview, R.id.nav_hoehepunkte));
        assertEquals(VeranstaltungenActivity.class, opens(overview, R.id.nav_veranstaltungen));
        assertEquals(AuftritteActivity.class, opens(overview, R.id.nav_performances));
        assertEquals(TermineActivity.class, opens(overview, R.id.nav_termine));
        assertEquals(MitgliederActivity.class, opens(overview, R.id.nav_mitglieder));
        assertEquals(MitteilungenActivity.class, opens(overview, R.id.nav_mitteilungen));
        assertEquals(InformationActivity.class, opens(overview, R.id.nav_informationen));
        assertNull(opens(overview, R.id.nav_uebersicht));
        // For a member, the overview also shows the appointments and messages sections.
        assertTrue(waitForText(overview, "Alle Termine").contains("Alle Mitteilungen"));
    }
}
