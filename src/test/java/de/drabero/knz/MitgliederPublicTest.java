/*
 * Checks the public members screen that a visitor reaches through the drawer, with its three board
 * lists, each filled from its own backend answer. rows flattens a board's list into "name |
 * groups" strings so the expected boards can be compared as whole lists. A second test holds every
 * board answer, recreates the screen before releasing them, and checks each board container ends
 * up with exactly one child, so answers addressed to the discarded instance add nothing.
 */
package de.drabero.knz;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.example.lukasz.knz.R;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A visitor opens Mitglieder in the drawer and sees the three boards' members. */
public class MitgliederPublicTest extends AppTestBase {

    /** Each row of the board's list as "name | groups". */
    private static List<String> rows(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        // Each board's adapter is set only when its answer arrives.
        waitUntil(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built through getView with no recycled view, and their title and groups
            // fields are read directly.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textViewTitle)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textViewFullDate)).getText());
        }
        return rows;
    }

    /** Turning the device before the boards' lists came: the left screen's late answers are dropped, each board shows once. */
    @Test
    public void aRecreationBeforeTheAnswersCameDropsThem() throws Exception {
        // Every board request is held, so none can arrive before the recreation.
        CountDownLatch release = holdAnswers(".*type=members_public.*");
        // setup runs the first instance, recreate replaces it, and only afterwards are the held
        // answers released.
        Activity boards = Robolectric.buildActivity(MitgliederPublicActivity.class).setup().recreate().get();
        release.countDown();
        settle();
        for (int container : new int[] {R.id.fragment_container_vorstand, R.id.fragment_container_senatsvorstand,
                R.id.fragment_container_gesamtvorstand}) {
            // Exactly one child per container: an answer meant for the first instance would add a
            // second one.
            assertEquals(1, ((ViewGroup) boards.findViewById(container)).getChildCount());
        }
    }

    @Test
    public void visitorSeesTheThreeBoards() {
        // No login happens first, so the drawer's members item leads to the public screen.
        Activity overview = start(UebersichtActivity.class);
        ((NavigationView) overview.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_mitglieder, 0);
        Activity boards = next(overview);

        assertEquals(MitgliederPublicActivity.class, boards.getClass());
        assertEquals(Arrays.asList(
                "Thomas Berger | Geschäftsführender Vorstand, Gesamtvorstand, Aktive",
                "Markus Lehmann | Geschäftsführender Vorstand, Gesamtvorstand"),
                rows(boards, R.id.MitgliederlistViewVorstand));
        assertEquals(Arrays.asList(
                "Michael Fischer | Erweiterter Vorstand, Gesamtvorstand, Aktive",
                "Sabine Krämer | Erweiterter Vorstand, Gesamtvorstand"),
                rows(boards, R.id.MitgliederlistViewSenatsvorstand));
        // The full board lists every member of the two smaller boards together, ordered by
        // surname.
        assertEquals(Arrays.asList(
                "Thomas Berger | Geschäftsführender Vorstand, Gesamtvorstand, Aktive",
                "Michael Fischer | Erweiterter Vorstand, Gesamtvorstand, Aktive",
                "Sabine Krämer | Erweiterter Vorstand, Gesamtvorstand",
                "Markus Lehmann | Geschäftsführender Vorstand, Gesamtvorstand"),
                rows(boards, R.id.MitgliederlistViewGesamtvorstand));
    }
}
