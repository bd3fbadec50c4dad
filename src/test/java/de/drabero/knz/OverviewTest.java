/*
 * Checks the dashboard list of UebersichtActivity for visitors and members against the test
 * backend. Each test starts the screen and waits for a known text. clickThrough then walks every
 * adapter row, reading the row's kind and id from its JSON array, taps the row or its button, and
 * checks the started Intent against the lookup maps. It returns the distinct kinds in first-seen
 * order, and that list is compared with the expected section order. The other tests cover a
 * refresh that fails, a recreate while the dashboard answer is held back, and sections left empty.
 */
package de.drabero.knz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.example.lukasz.knz.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The visitor and the member overview, their rows by kind as the backend's dashboard gives them,
 * each row's click, each group's button, and the placeholder of an empty section.
 */
public class OverviewTest extends AppTestBase {

    /**
     * Row kinds whose tap on the list item itself starts a detail screen; the row's id must arrive
     * there as the "item_id" extra.
     */
    private static final Map<String, Class<?>> ROW_OPENS = Map.of("top_group", HoehepunktActivity.class,
            "veranstaltung", VeranstaltungActivity.class, "termin", TerminActivity.class,
            "geburtstag", MitgliedActivity.class, "mitteilung", MitteilungActivity.class);
    /**
     * Group header kinds have no detail of their own, so clickThrough checks them through their
     * buttonGroup in its last branch.
     */
    private static final Map<String, Class<?>> BUTTON_OPENS = Map.of("group_veranstaltungen", VeranstaltungenActivity.class,
            "group_geburtstage", MitgliederGeburtstagActivity.class, "group_termine", TermineActivity.class,
            "group_mitteilungen", MitteilungenActivity.class);
    /**
     * Text a section shows in textViewTitle when its row comes with the id "nothing found". The
     * map is keyed by row kind, so group headers have no entry.
     */
    private static final Map<String, String> PLACEHOLDERS = Map.of("top_group", "Derzeit sind keine Neuigkeiten vorhanden.",
            "veranstaltung", "Derzeit sind keine Veranstaltungen vorhanden.",
            "geburtstag", "Keine bevorstehenden Geburtstage in den nächsten Wochen.",
            "termin", "Derzeit sind keine Termine vorhanden.", "mitteilung", "Derzeit sind keine Mitteilungen vorhanden.");
    /**
     * Distinct kinds a visitor sees, in order: news, then the events header and its rows.
     */
    private static final List<String> VISITOR_KINDS = Arrays.asList("top_group", "group_veranstaltungen", "veranstaltung");
    /**
     * Members get the visitor's sections plus birthdays, dates and messages, each as a header
     * followed by its rows.
     */
    private static final List<String> MEMBER_KINDS = Arrays.asList("top_group", "group_veranstaltungen", "veranstaltung",
            "group_geburtstage", "geburtstag", "group_termine", "termin", "group_mitteilungen", "mitteilung");

    /**
     * Goes through the overview's rows as the backend gave them: clicks each row (and the news row's
     * button) or its group's button, checks the screen it opens, and returns the kinds in order.
     */
    private static List<String> clickThrough(Activity overview) throws Exception {
        // Rows are read from the adapter rather than from the views on screen, so rows the list
        // has not laid out are still checked.
        ListView list = overview.findViewById(R.id.UebersichtlistView);
        List<String> kinds = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Element 0 of the row's array is its kind and element 1 its id. A missing element
            // makes getString throw a JSONException, which fails the test through the throws
            // clause.
            JSONArray row = ((UebersichtItems) list.getAdapter().getItem(i)).getUebersichtItem();
            String kind = row.getString(0);
            String id = row.getString(1);
            // A null convertView makes the adapter build a new view for position i, so the
            // listeners clicked below are the ones bound to this row.
            View view = list.getAdapter().getView(i, null, list);
            kinds.add(kind);
            // The placeholder check comes before the ROW_OPENS lookup, so an empty section is
            // never clicked through as if it were a real item.
            if (id.equals("nothing found")) {
                assertEquals(PLACEHOLDERS.get(kind), ((TextView) view.findViewById(R.id.textViewTitle)).getText().toString());
                // The placeholder takes the tap itself, so the list's row click never opens "nothing found".
                assertTrue(view.isClickable());
            } else if (ROW_OPENS.containsKey(kind)) {
                // Position and id are both i. getNextStartedActivity consumes the intent, so a
                // later read sees only starts that come after this click.
                list.performItemClick(view, i, i);
                Intent intent = shadowOf(overview).getNextStartedActivity();
                assertEquals(ROW_OPENS.get(kind).getName(), intent.getComponent().getClassName());
                assertEquals(id, intent.getStringExtra("item_id"));
                // The news row also carries a button to the full highlights list. It is clicked
                // after the row click, so the two started intents are read in the order they were
                // started.
                if (kind.equals("top_group")) {
                    view.findViewById(R.id.buttonHoehepunkte).performClick();
                    assertOpened(overview, HoehepunkteActivity.class);
                }
            } else {
                view.findViewById(R.id.buttonGroup).performClick();
                assertOpened(overview, BUTTON_OPENS.get(kind));
            }
        }
        // LinkedHashSet drops repeated kinds but keeps the order of first appearance. For example,
        // header, event, event becomes header, event, so the result matches the expected list
        // whatever the number of items per section.
        return new ArrayList<>(new LinkedHashSet<>(kinds));
    }

    /**
     * Fails when nothing was started, so that a click with no effect is reported as such and not
     * as a null pointer error.
     */
    private static void assertOpened(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void visitorOverviewRowsOpenTheirScreens() throws Exception {
        Activity overview = start(UebersichtActivity.class);
        // The returned text is what the tests search for entries; in it a title and its date are
        // separated by a newline.
        String shown = waitForText(overview, "Alle Veranstaltungen");

        assertTrue(shown.contains("Neue Uniformen für die Tanzgarde\n02.12.2026"));
        assertEquals(VISITOR_KINDS, clickThrough(overview));
    }

    @Test
    public void memberOverviewRowsOpenTheirScreens() throws Exception {
        // Logging in before the start makes the screen ask for the member dashboard.
        loginAsMember();
        Activity overview = start(UebersichtActivity.class);
        String shown = waitForText(overview, "Alle Mitteilungen");

        assertTrue(shown.contains("Neue Uniformen für die Tanzgarde"));
        // Member entries carry a time with "Uhr" after their date, unlike the visitor's news line.
        assertTrue(shown.contains("Weihnachtsgruß des Vorstands\n14.12.2026 10:00 Uhr"));
        assertTrue(shown.contains("Kartenvorverkauf Prunksitzung gestartet\n01.12.2026 18:00 Uhr"));
        assertEquals(MEMBER_KINDS, clickThrough(overview));
    }

    /** A refresh that fails keeps the overview's rows to tap and stops the spinner, for visitors and members. */
    @Test
    public void aFailedRefreshKeepsTheRows() throws Exception {
        Activity visitorOverview = start(UebersichtActivity.class);
        waitForText(visitorOverview, "Große Prunksitzung");
        Intent opened = tapRowWhileARefreshFails(visitorOverview, R.id.UebersichtlistView, "Große Prunksitzung");
        assertEquals(VeranstaltungActivity.class.getName(), opened.getComponent().getClassName());

        // Points the app at the test backend again before the member part, so the login and the
        // first load of the member overview get working answers.
        pointAt(backend.baseUrl());
        loginAsMember();
        Activity memberOverview = start(UebersichtActivity.class);
        waitForText(memberOverview, "Mitgliederversammlung");
        opened = tapRowWhileARefreshFails(memberOverview, R.id.UebersichtlistView, "Mitgliederversammlung");
        assertEquals(TerminActivity.class.getName(), opened.getComponent().getClassName());
    }

    /**
     * Turning the device while the overview loads: the restored overview is the only one in its place, and the
     * left screen's late answer is dropped.
     */
    @Test
    public void aRecreatedOverviewHoldsOneOverview() throws Exception {
        // Dashboard requests matching this pattern are held until the latch opens. Both screens
        // are therefore created and recreated before their first answer arrives, so the first
        // instance's answer comes after its replacement exists.
        CountDownLatch release = holdAnswers(".*type=dashboard.*");
        // setup() runs the full start-up, recreate() destroys the instance and builds a new one,
        // and get() returns that new instance.
        UebersichtActivity visitor = Robolectric.buildActivity(UebersichtActivity.class).setup().recreate().get();
        loginAsMember();
        UebersichtActivity member = Robolectric.buildActivity(UebersichtActivity.class).setup().recreate().get();
        // Released only after both recreations, so every late answer reaches a screen that has
        // already been replaced.
        release.countDown();
        for (UebersichtActivity overview : List.of(visitor, member)) {
            waitForText(overview, "Große Prunksitzung");
            settle();
            // A single child means the destroyed instance's answer added no second overview to the
            // container.
            assertEquals(1, ((ViewGroup) overview.findViewById(R.id.fragment_container)).getChildCount());
        }
    }

    @Test
    public void emptySectionsShowTheirPlaceholders() throws Exception {
        // The birthdays list ("members") is left alone here because visitors have no birthdays
        // section; it is emptied only after the member login.
        for (String list : new String[] {"news", "events", "dates", "messages"}) emptyBackendList(list);
        Activity visitorOverview = start(UebersichtActivity.class);
        String shown = waitForText(visitorOverview, "Derzeit sind keine Veranstaltungen vorhanden.");

        assertTrue(shown.contains("Derzeit sind keine Neuigkeiten vorhanden."));
        assertEquals(VISITOR_KINDS, clickThrough(visitorOverview));

        loginAsMember();
        emptyBackendList("members");
        Activity memberOverview = start(UebersichtActivity.class);
        shown = waitForText(memberOverview, "Derzeit sind keine Mitteilungen vorhanden.");

        // The placeholder is the assertion message, so a failure names the missing text. This
        // covers birthdays too, which is why "members" was emptied.
        for (String placeholder : PLACEHOLDERS.values()) assertTrue(placeholder, shown.contains(placeholder));
        // Headers and placeholder rows still appear, so empty sections keep the same order of
        // kinds as full ones.
        assertEquals(MEMBER_KINDS, clickThrough(memberOverview));
    }
}
