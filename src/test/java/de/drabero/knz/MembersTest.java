/*
 * Drives the logged-in member list through Robolectric: loading, searching with the keyboard, the
 * clear button, opening a member's detail, the filter screen and its reset, and the call, mail and
 * web actions of a detail. Each answer from the backend installs a new adapter, so the helper
 * reload runs a step and then waits for the adapter object to change before anything is asserted.
 * assertShowsOnly then checks the row count and that each expected name ends a shown line. The
 * filter test drives the list through an ActivityController so the list can be paused while the
 * filter screen covers it and resumed when that screen finishes.
 */
package de.drabero.knz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.lukasz.knz.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MembersTest extends AppTestBase {
    /**
     * Placeholder text the list shows as its single row when a search or filter matches no member.
     */
    private static final String NO_RESULTS = "Es konnten leider keine Ergebnisse gefunden werden.";
    /**
     * The seed's members in the order the unfiltered list shows them, which is by surname, so
     * indexOf on this list gives a row's position.
     */
    private static final List<String> ALL = Arrays.asList("Claudia Becker", "Thomas Berger", "Michael Fischer",
            "Julia Hoffmann", "Sabine Krämer", "Markus Lehmann", "Peter Schneider", "Anna Wagner");

    @Test
    public void listSearchClearAndMemberDetail() {
        loginAsMember();
        MitgliederActivity members = start(MitgliederActivity.class);
        ListView list = members.findViewById(R.id.MitgliederlistView);
        // The first load arrives asynchronously, and the adapter stays null until it does.
        waitUntil(() -> list.getAdapter() != null);
        assertShowsOnly(members, ALL);
        // Rows carry each member's groups as well as the name; the groups are checked once here
        // for one member.
        assertTrue(shows(members).contains("Geschäftsführender Vorstand, Gesamtvorstand, Aktive"));

        EditText search = members.findViewById(R.id.SearchField);
        search.requestFocus();
        shadowOf(members).setCurrentFocus(search); // Robolectric keeps the focus apart from the window
        InputMethodManager keyboard = members.getSystemService(InputMethodManager.class);
        // The keyboard is shown first so that the check after the search key proves the key hid
        // it.
        keyboard.showSoftInput(search, 0);
        // "ann" matches three of the eight names regardless of case, as the list asserted below
        // shows.
        reload(list, () -> search.setText("ann"));
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse("the search key hides the keyboard", shadowOf(keyboard).isSoftInputVisible());
        assertShowsOnly(members, Arrays.asList("Julia Hoffmann", "Markus Lehmann", "Anna Wagner"));

        reload(list, () -> search.setText("xyz"));
        // A search with no match still leaves one row in the adapter, the placeholder.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(shows(members).contains(NO_RESULTS));

        View clear = members.findViewById(R.id.buttonClear);
        // The clear button shows while the field holds text; a click empties the field, hides the
        // button and reloads the full list.
        assertEquals(View.VISIBLE, clear.getVisibility());
        reload(list, clear::performClick);
        assertEquals("", search.getText().toString());
        assertEquals(View.INVISIBLE, clear.getVisibility());
        assertShowsOnly(members, ALL);

        // Worked example: the member sits at index 1 of ALL, so row 1 is clicked with position and
        // id both 1; performItemClick needs a row view, so one is built through getView with no
        // recycled view.
        int berger = ALL.indexOf("Thomas Berger");
        list.performItemClick(list.getAdapter().getView(berger, null, list), berger, berger);
        Activity member = next(members);
        // The detail receives the member's id as a string extra, not the row position.
        assertEquals("1", member.getIntent().getStringExtra("item_id"));
        String shown = waitForText(member, "Thomas Berger");
        for (String text : new String[] {"TB", "Geschäftsführender Vorstand, Gesamtvorstand, Aktive", "Verein", "Präsident",
                "Oberst", "03.07.", "Kontakt", "01234 556677", "thomas.berger@knz-club.example", "Adresse", "Lindenstraße 12",
                "Beruflich", "Berger Holzbau", "https://berger-holzbau.example"}) {
            // Appending the newline requires each value to end a shown line, so a value that only
            // begins a longer line does not count.
            assertTrue(text, shown.contains(text + "\n"));
        }
    }

    @Test
    public void filterLeavesOutEntryZeroAndFiltersTheList() {
        loginAsMember();
        // The controller is kept so the test can pause and resume the list itself around the
        // filter screen.
        ActivityController<MitgliederActivity> controller = Robolectric.buildActivity(MitgliederActivity.class).setup();
        MitgliederActivity members = controller.get();
        ListView list = members.findViewById(R.id.MitgliederlistView);
        waitUntil(() -> list.getAdapter() != null);

        Activity filter = openFilter(controller);
        MaterialDialog groups = choices(filter, R.id.textGruppen);
        // The group choices leave out the "all" entry, so the first choice is the first real group
        // and there are 6 in all.
        assertChoices(groups, "Alle Gruppen", "Geschäftsführender Vorstand", 6);
        choose(groups, 4); // Tanzgarde
        assertChoices(choices(filter, R.id.textFunktionen), "Alle Funktionen", "Präsident", 7);
        MaterialDialog ranks = choices(filter, R.id.textDienstgrade);
        assertChoices(ranks, "Alle Dienstgrade", "Rekrut", 6);
        choose(ranks, 2); // Leutnant
        assertChoices(choices(filter, R.id.textBranchen), "Keine Angabe", "Handwerk", 6);
        // After one group was picked, the field's label reports the count of selections rather
        // than the names.
        assertEquals("1 ausgewählt", ((TextView) filter.findViewById(R.id.textGruppen)).getText().toString());

        // The finish item applies the filter and closes the screen; resuming the list then
        // triggers its reload.
        shadowOf(filter).clickMenuItem(R.id.profil_edit_finish);
        assertTrue(filter.isFinishing());
        reload(list, controller::resume);
        // One group and one rank together leave a single member.
        assertShowsOnly(members, Arrays.asList("Julia Hoffmann"));
        // Back once more (from a member, say): the filter was applied already, nothing loads again.
        Adapter filtered = list.getAdapter();
        controller.pause().resume();
        // settle lets any reload the resume might have started run before the adapter objects are
        // compared.
        settle();
        assertSame(filtered, list.getAdapter());

        filter = openFilter(controller);
        // Reopening the filter keeps the rank picked earlier, so the label still counts one
        // selection.
        assertTrue(((TextView) filter.findViewById(R.id.textDienstgrade)).getText().toString().startsWith("1 "));
        // Reset clears the filter and finishes the screen; the resumed list then shows every
        // member again.
        filter.findViewById(R.id.buttonFilterReset).performClick();
        assertTrue(filter.isFinishing());
        reload(list, controller::resume);
        assertShowsOnly(members, ALL);
    }

    /** The answer for an earlier search text that comes after the latest one's is dropped. */
    @Test
    public void aLateAnswerForAnEarlierSearchIsDropped() throws Exception {
        loginAsMember();
        MitgliederActivity members = start(MitgliederActivity.class);
        ListView list = members.findViewById(R.id.MitgliederlistView);
        waitUntil(() -> list.getAdapter() != null);

        // Worked example of the pattern: a URL ending in "search=a", or with "&" right after that
        // "a", is held, while "search=ann" is not, since after the "a" only the end or "&" may
        // follow.
        CountDownLatch release = holdAnswers(".*search=a(&.*)?");
        EditText search = members.findViewById(R.id.SearchField);
        // The request for "a" is held, then the request for "ann" is answered and fills the list
        // before the "a" answer is released.
        search.setText("a");
        reload(list, () -> search.setText("ann"));
        release.countDown();
        settle();
        // The released answer for "a" arrives last but must not replace the "ann" results.
        assertShowsOnly(members, Arrays.asList("Julia Hoffmann", "Markus Lehmann", "Anna Wagner"));
    }

    @Test
    public void memberActionsStartCallMailAndWeb() {
        loginAsMember();
        Activity member = start(MitgliedActivity.class, memberIntent("1"));
        waitForText(member, "Thomas Berger");

        actionButton(member, "01234 556677").performClick();
        // Without the permission, the click asks for it instead of calling.
        assertEquals("no call without the permission", "android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(member).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(member).getLastRequestedPermission().requestedPermissions[0]);
        // After the permission is granted, the same click starts the call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        actionButton(member, "01234 556677").performClick();
        Intent call = shadowOf(member).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Spaces in the shown number are dropped from the tel: URI.
        assertEquals("tel:01234556677", call.getDataString());

        actionButton(member, "thomas.berger@knz-club.example").performClick();
        // The mail intent is carried inside the started intent's EXTRA_INTENT, so it is taken out
        // before it is checked.
        Intent mail = shadowOf(member).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("thomas.berger@knz-club.example", mail.getData().getSchemeSpecificPart());

        actionButton(member, "https://berger-holzbau.example").performClick();
        Intent web = shadowOf(member).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://berger-holzbau.example", web.getDataString());
    }

    @Test
    public void memberWhoHidesContactDataShowsNoPhoneOrMail() {
        loginAsMember();
        Activity member = start(MitgliedActivity.class, memberIntent("2"));
        // Split into exact lines so a hidden value cannot match as part of a longer line.
        List<String> lines = Arrays.asList(waitForText(member, "Rosen-Apotheke").split("\n"));
        assertTrue(lines.contains("Dr. Sabine Krämer"));
        for (String hidden : new String[] {"Kontakt", "01234 771122", "0171 7654321", "sabine.kraemer@knz-club.example"}) {
            assertFalse(hidden, lines.contains(hidden));
        }
    }

    /**
     * Builds the detail intent the way a tap in the list does, with the member id as a string
     * extra.
     */
    private static Intent memberIntent(String id) {
        return new Intent(RuntimeEnvironment.getApplication(), MitgliedActivity.class).putExtra("item_id", id);
    }

    /** Runs the step and waits until the list got the backend's new answer. */
    private static void reload(ListView list, Runnable step) {
        // The wait compares adapter identity, so it relies on each answer installing a new
        // adapter; a step that refilled the same adapter object would never satisfy it.
        Adapter before = list.getAdapter();
        step.run();
        waitUntil(() -> list.getAdapter() != before);
    }

    private static void assertShowsOnly(Activity members, List<String> names) {
        ListView list = members.findViewById(R.id.MitgliederlistView);
        // The count check keeps extra rows, such as a leftover placeholder, from passing
        // unnoticed.
        assertEquals(names.size(), list.getAdapter().getCount());
        String shown = shows(members);
        for (String name : names) assertTrue(name, shown.contains(name + "\n"));
    }

    private static Activity openFilter(ActivityController<MitgliederActivity> controller) {
        // Robolectric only records the filter screen as started and leaves the list resumed, so
        // the list is paused by hand as it would be when covered.
        shadowOf(controller.get()).clickMenuItem(R.id.mitglieder_filter);
        controller.pause();
        return next(controller.get());
    }

    /** Opens the field's choice dialog once the backend's list has arrived. */
    private static MaterialDialog choices(Activity filter, int field) {
        // A one-element array lets the lambda hand the dialog out, since a lambda can only capture
        // effectively final locals.
        MaterialDialog[] dialog = new MaterialDialog[1];
        waitUntil(() -> {
            filter.findViewById(field).performClick();
            dialog[0] = (MaterialDialog) ShadowDialog.getLatestDialog();
            // A dialog opened before the backend's list arrived has no items; it is dismissed so
            // the next attempt does not stack another dialog on top.
            if (dialog[0].getItems() != null && !dialog[0].getItems().isEmpty()) return true;
            dialog[0].dismiss();
            return false;
        });
        return dialog[0];
    }

    private static void assertChoices(MaterialDialog dialog, String entryZero, String entryOne, int count) {
        List<CharSequence> items = dialog.getItems();
        // The choices are checked by count, by their first entry, and by the absence of the "all"
        // entry anywhere in the list.
        assertEquals(count, items.size());
        assertEquals(entryOne, items.get(0).toString());
        assertFalse(entryZero, items.toString().contains(entryZero));
    }

    private static void choose(MaterialDialog dialog, int index) {
        // Selecting the index alone does not apply it; the positive button confirms the
        // multi-choice dialog.
        dialog.setSelectedIndices(new Integer[] {index});
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static View actionButton(Activity member, String value) {
        ListView list = member.findViewById(R.id.MitgliedlistView);
        // Each row is built fresh through getView; rows without a value field, such as section
        // headings, are skipped by the null check.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView shown = row.findViewById(R.id.textViewValue);
            if (shown != null && shown.getText().toString().equals(value)) return row.findViewById(R.id.buttonAction);
        }
        // Failing here makes a missing or hidden value end the test with its text rather than a
        // null click.
        throw new AssertionError("no action " + value);
    }
}
