/*
 * Exercises the dates and performances screens of a logged-in member against the test backend.
 * Each test opens a list, waits for a row's text, taps the row and follows the started activity to
 * the date's detail. There, button presses send answers, and the test waits until the labels
 * change, which shows that the detail has reloaded. The number of companions stored with a
 * confirmation is not shown on any screen, so it is read straight from the backend's calendar
 * item.
 */
package de.drabero.knz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.lukasz.knz.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DatesTest extends AppTestBase {

    @Before
    public void login() {
        // Answers, companions and the confirmed mark all belong to a member, so every test runs
        // with a member session.
        loginAsMember();
    }

    /**
     * The dates list shows its dates and opens one; the member confirms it alone, revokes,
     * cancels and revokes the cancellation, each reloading what the detail shows; its calendar entry
     * and route; a date that takes no answers shows neither button.
     */
    @Test
    public void dateIsConfirmedRevokedCancelledAndCancellationRevoked() throws Exception {
        TermineActivity list = start(TermineActivity.class);
        String rows = waitForText(list, "Mitgliederversammlung");
        // A row shows the short date, the title and the full date with time, each ending in a
        // newline.
        assertTrue(rows, rows.contains("15.01\nMitgliederversammlung\n15.01.2027 19.30 Uhr\n"));
        ListView dates = list.findViewById(R.id.TerminelistView);
        tapRow(dates, "Mitgliederversammlung");
        Activity date = next(list);
        waitForText(date, "Jahreshauptversammlung mit Wahlen");
        // These labels mean the member has neither confirmed nor cancelled.
        assertEquals("Zusagen | Absagen", answerButtons(date));

        date.findViewById(R.id.EventConfirmButton).performClick();
        // The detail changes only after the backend answers and the detail reloads, so the test
        // waits for the label instead of asserting it at once.
        waitUntil(() -> answerButtons(date).equals("Zusage widerrufen | Absagen"));
        // Confirming date 31 showed no companion question, so the stored confirmation has no
        // companions.
        assertEquals("0", companionsConfirmed("31"));
        // A second press on the same button revokes the confirmation and brings back the starting
        // labels; the cancel button then goes through the same cycle.
        date.findViewById(R.id.EventConfirmButton).performClick();
        waitUntil(() -> answerButtons(date).equals("Zusagen | Absagen"));
        date.findViewById(R.id.EventCancelButton).performClick();
        waitUntil(() -> answerButtons(date).equals("Zusagen | Absagen widerrufen"));
        date.findViewById(R.id.EventCancelButton).performClick();
        waitUntil(() -> answerButtons(date).equals("Zusagen | Absagen"));

        date.findViewById(R.id.AddToCalendarButton).performClick();
        Intent calendar = shadowOf(date).getNextStartedActivity();
        // The expected begin is 15.01.2027 19:30 in the default zone, in epoch milliseconds, so
        // the check holds in whatever zone the test runs.
        long begin = LocalDateTime.of(2027, 1, 15, 19, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals(begin, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The entry ends 3600000 ms, one hour, after it begins.
        assertEquals(begin + 3600000, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Mitgliederversammlung, 19:30", calendar.getStringExtra(CalendarContract.Events.TITLE));
        date.findViewById(R.id.CalculateRouteButton).performClick();
        Intent route = shadowOf(date).getNextStartedActivity();
        // The address goes into a geo URI query with form encoding: spaces become plus signs and
        // commas %2C.
        assertEquals("geo:0,0?q=Gasthaus+Zur+Linde%2C+Kirchgasse+1%2C+12345+Musterstadt", route.getDataString());
        assertEquals("com.google.android.apps.maps", route.getPackage());

        // The list activity stays underneath the detail, so its list view can be tapped again for
        // a second date.
        tapRow(dates, "Vorstandssitzung");
        Activity meeting = next(list);
        waitForText(meeting, "Planung der Sommerveranstaltungen.");
        // A date that takes no answers hides both buttons rather than disabling them.
        assertEquals(View.GONE, meeting.findViewById(R.id.EventConfirmButton).getVisibility());
        assertEquals(View.GONE, meeting.findViewById(R.id.EventCancelButton).getVisibility());
    }

    /** Confirming asks for companions by the date's type: yes or no for one, a list up to six. */
    @Test
    public void companionsAreAskedForByConfirmationType() throws Exception {
        TermineActivity list = start(TermineActivity.class);
        waitForText(list, "Auftritt Seniorensitzung St. Anna");
        ListView dates = list.findViewById(R.id.TerminelistView);

        tapRow(dates, "Auftritt Seniorensitzung St. Anna");
        Activity single = next(list);
        waitForText(single, "Garde und Elferrat");
        single.findViewById(R.id.EventConfirmButton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The single-companion type asks a yes-or-no question, and the positive button means
        // coming with a companion.
        assertEquals("Möchtest du an diesem Termin mit Begleitung teilnehmen?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> answerButtons(single).equals("Zusage widerrufen | Absagen"));
        // That yes is stored as one companion for date 32.
        assertEquals("1", companionsConfirmed("32"));

        tapRow(dates, "Auftritt Prunksitzung");
        Activity multiple = next(list);
        waitForText(multiple, "Einzug aller Gruppen");
        multiple.findViewById(R.id.EventConfirmButton).performClick();
        MaterialDialog choose = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Index 0 is the no-companion entry, so index 6 selects six companions.
        assertEquals(List.of("Ohne Begleitung", "1", "2", "3", "4", "5", "6"), choose.getItems());
        choose.setSelectedIndex(6);
        choose.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> answerButtons(multiple).equals("Zusage widerrufen | Absagen"));
        assertEquals("6", companionsConfirmed("33"));
    }

    /** The performances list marks only the member's confirmed performance "ZUGESAGT", and opens it in the date's detail. */
    @Test
    public void performancesShowZugesagtOnlyWhenConfirmed() {
        AuftritteActivity list = start(AuftritteActivity.class);
        waitForText(list, "Auftritt Stadtfest");
        ListView performances = list.findViewById(R.id.AuftrittelistView);
        assertEquals("ZUGESAGT", confirmedLabel(performances, "Auftritt Stadtfest"));
        assertEquals("", confirmedLabel(performances, "Auftritt Seniorensitzung St. Anna"));
        assertEquals("", confirmedLabel(performances, "Auftritt Prunksitzung"));

        tapRow(performances, "Auftritt Stadtfest");
        Activity date = next(list);
        waitForText(date, "Tanzvorführung der Garde");
        // Opening the marked performance shows the revoke label, so the list's mark and the detail
        // agree about the confirmation.
        waitUntil(() -> answerButtons(date).equals("Zusage widerrufen | Absagen"));
    }

    /** A refresh that fails keeps the performances and the dates to tap, and stops the spinner. */
    @Test
    public void aFailedRefreshKeepsTheLists() throws Exception {
        AuftritteActivity performances = start(AuftritteActivity.class);
        waitForText(performances, "Auftritt Stadtfest");
        // Both lists are loaded before any refresh fails, so each has rows to keep.
        TermineActivity dates = start(TermineActivity.class);
        waitForText(dates, "Mitgliederversammlung");

        Intent opened = tapRowWhileARefreshFails(performances, R.id.AuftrittelistView, "Auftritt Stadtfest");
        // Rows of the performances list open the same detail activity as rows of the dates list.
        assertEquals(TerminActivity.class.getName(), opened.getComponent().getClassName());
        opened = tapRowWhileARefreshFails(dates, R.id.TerminelistView, "Mitgliederversammlung");
        assertEquals(TerminActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** What the detail's confirm and cancel buttons say. */
    private static String answerButtons(Activity date) {
        return ((Button) date.findViewById(R.id.EventConfirmButton)).getText() + " | "
                + ((Button) date.findViewById(R.id.EventCancelButton)).getText();
    }

    private static String confirmedLabel(ListView list, String title) {
        // The row is located by its title, and its view is then built from the adapter so the
        // label can be read.
        View row = list.getAdapter().getView(rowShowing(list, title), null, list);
        return ((TextView) row.findViewById(R.id.textViewConfirmed)).getText().toString();
    }

    /** The companions the backend holds for the member's confirmation of the date (the screens do not show them). */
    private String companionsConfirmed(String date) throws Exception {
        // The item parameter selects the date, and key and session are URL-encoded for the query
        // string.
        URL url = new URL(g.getAPIURL() + "?type=calendar&item=" + date + "&api_key=" + URLEncoder.encode(g.getAPIKey(), "UTF-8")
                + "&session=" + URLEncoder.encode(g.getSession(), "UTF-8"));
        try (InputStream in = url.openStream()) {
            // The answer is an array of rows; the first row's element at index 8 holds the
            // member's confirmation, whose companion count comes back as a string.
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray(0)
                    .getJSONObject(8).getString("confirmation_status_companions");
        }
    }
}
