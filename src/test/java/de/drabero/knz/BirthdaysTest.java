/*
 * Drives the members' birthday screen as a logged-in member and checks it against the test
 * backend. The first load is compared row by row with the backend's answer to a request that sends
 * no range. Start and end dates are then set through each field's date picker, and after each pick
 * the test waits for a new adapter. Last, one reload is held back, so a row from the previous
 * answer is tapped while the new answer is pending.
 */
package de.drabero.knz;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.lukasz.knz.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BirthdaysTest extends AppTestBase {

    @Test
    public void birthdaysBetweenTwoPickedDatesOpenTheMember() throws Exception {
        loginAsMember();
        Activity members = start(MitgliederActivity.class);
        // The birthday list is reached only through the members screen's options menu, so that
        // screen is started first.
        shadowOf(members).clickMenuItem(R.id.mitglieder_geburtstage);
        Activity birthdays = next(members);
        ListView list = birthdays.findViewById(R.id.MitgliederGeburtstaglistView);
        // The rows arrive asynchronously, and until an adapter is set there is nothing to count.
        waitUntil(() -> list.getAdapter() != null);

        // First load: no range sent, the backend's default range.
        JSONArray expected = backendDefaultBirthdays();
        assertEquals(expected.length(), list.getAdapter().getCount());
        for (int i = 0; i < expected.length(); i++) {
            JSONArray row = expected.optJSONArray(i);
            // optJSONArray returns null for an element that is not an array, and the screen shows
            // such an element as the no-results text.
            String text = row == null ? "Es konnten leider keine Ergebnisse gefunden werden." : row.getString(1) + " " + row.getString(2);
            // Every expected text is matched with a trailing newline, so it must end where a shown
            // text ends rather than be the start of a longer one.
            assertTrue(text, shows(birthdays).contains(text + "\n"));
        }

        // 15.03 alone: the backend's four weeks after it hold no birthday.
        pick(birthdays, R.id.DateFieldStart, Calendar.MARCH, 15);
        assertEquals("15.03", ((EditText) birthdays.findViewById(R.id.DateFieldStart)).getText().toString());
        // With only a start date, the one row is the no-results line, not a birthday.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(shows(birthdays).contains("Es konnten leider keine Ergebnisse gefunden werden.\n"));

        pick(birthdays, R.id.DateFieldEnd, Calendar.AUGUST, 31);
        assertEquals("31.08", ((EditText) birthdays.findViewById(R.id.DateFieldEnd)).getText().toString());
        String shown = shows(birthdays);
        assertEquals(3, list.getAdapter().getCount());
        for (String text : new String[] {"Peter Schneider", "27.05.", "Thomas Berger", "03.07.", "Anna Wagner", "30.08.",
                "Geschäftsführender Vorstand, Gesamtvorstand, Aktive"}) {
            assertTrue(text, shown.contains(text + "\n"));
        }
        assertTrue(shown.contains("wird "));
        // The range is inclusive of 15.03 but not of the day before, so that birthday must be
        // missing.
        assertFalse("14.03. lies before the range", shown.contains("Julia Hoffmann"));

        // A new range is picked; its rows are still to come, and the shown ones can be tapped meanwhile.
        CountDownLatch release = holdAnswers(".*range_from=01.03.*");
        choose(birthdays, R.id.DateFieldStart, Calendar.MARCH, 1);
        // Running the main looper's pending work sends the new request, while the held answer
        // keeps the old adapter in place.
        shadowOf(Looper.getMainLooper()).idle();
        int schneider = 0;
        // The position is looked up in the same adapter the click goes to, so it matches the old
        // rows.
        while (!((TextView) list.getAdapter().getView(schneider, null, list).findViewById(R.id.textViewTitle)).getText().toString()
                .equals("Peter Schneider")) schneider++;
        list.performItemClick(list.getAdapter().getView(schneider, null, list), schneider, schneider);
        // The answer is released only after the tap, so the tap is made against rows that are
        // about to be replaced.
        release.countDown();
        Activity member = next(birthdays);
        assertEquals("5", member.getIntent().getStringExtra("item_id"));
        waitForText(member, "Peter Schneider");
    }

    /** Sets the date through the field's own picker dialog and waits for the backend's answer. */
    private static void pick(Activity birthdays, int field, int month, int day) {
        ListView list = birthdays.findViewById(R.id.MitgliederGeburtstaglistView);
        Adapter before = list.getAdapter();
        choose(birthdays, field, month, day);
        // Each answer installs a new adapter, so a changed reference shows that this pick's answer
        // has been displayed.
        waitUntil(() -> list.getAdapter() != before);
    }

    /** Sets the date through the field's own picker dialog; the backend's answer is still to come. */
    private static void choose(Activity birthdays, int field, int month, int day) {
        birthdays.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's current year is kept; Calendar months start at zero, so Calendar.MARCH with
        // day 15 makes the field read 15.03.
        dialog.updateDate(dialog.getDatePicker().getYear(), month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private JSONArray backendDefaultBirthdays() throws Exception {
        // Key and session are URL-encoded for the query string; with no range parameter the
        // backend uses its default, which the screen's first load must match.
        URL url = new URL(backend.baseUrl() + "api/1.0/get.php?type=birthdays&api_key=" + URLEncoder.encode(g.getAPIKey(), "UTF-8")
                + "&session=" + URLEncoder.encode(g.getSession(), "UTF-8"));
        try (InputStream in = url.openStream()) {
            return new JSONArray(new String(in.readAllBytes(), UTF_8));
        }
    }
}
