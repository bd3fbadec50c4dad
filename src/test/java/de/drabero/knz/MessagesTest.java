/*
 * Checks the member messages: the list with converted times and newest entries first, the detail
 * opened from a row with or without a header picture, a refresh that fails, an empty backend, and
 * a push start. The push start goes through the loading screen, which opens the overview, and the
 * overview then opens the message named in the extras. The helper tap clicks a row through its
 * built view and returns the screen the click started.
 */
package de.drabero.knz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.example.lukasz.knz.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The messages list, a message's detail, and a push tap that opens its message directly. */
public class MessagesTest extends AppTestBase {

    private static Activity tap(Activity listScreen, int position) {
        ListView list = listScreen.findViewById(R.id.MitteilungenlistView);
        // performItemClick needs a row view, so one is built through getView with no recycled
        // view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return next(listScreen);
    }

    /** The list shows the backend's yyyyMMddHHmm times as dd.MM.yyyy HH:mm Uhr, newest first. */
    @Test
    public void listShowsMessagesAndTapOpensTheirDetail() {
        loginAsMember();
        Activity listScreen = start(MitteilungenActivity.class);
        String shown = waitForText(listScreen, "Weihnachtsgruß des Vorstands");

        // Worked example of the conversion: a backend time 202612141000 is shown as "14.12.2026
        // 10:00 Uhr", and the rows follow one another from newest to oldest.
        assertTrue(shown.contains("Weihnachtsgruß des Vorstands\n14.12.2026 10:00 Uhr\n"
                + "Wir wünschen allen Mitgliedern frohe Feiertage und einen guten Rutsch!\n"
                + "Gardeprobe fällt aus\n10.12.2026 19:30 Uhr\n"
                + "Die Probe am Donnerstag fällt wegen der Hallenreinigung aus.\n"
                + "Kartenvorverkauf Prunksitzung gestartet\n01.12.2026 18:00 Uhr\n"));

        // Position 1 is the second newest message, which has no picture, so its header image is
        // gone.
        Activity detail = tap(listScreen, 1);
        String detailShown = waitForText(detail, "Gardeprobe fällt aus");
        assertTrue(detailShown.contains("10.12.2026 19:30 Uhr"));
        assertTrue(detailShown.contains("Die Probe am Donnerstag fällt wegen der Hallenreinigung aus."));
        assertEquals(View.GONE, detail.findViewById(R.id.imageViewHeader).getVisibility());

        // Position 2 is the third message, the one with a picture, so the header is visible.
        Activity detailWithPicture = tap(listScreen, 2);
        waitForText(detailWithPicture, "01.12.2026 18:00 Uhr");
        assertEquals(View.VISIBLE, detailWithPicture.findViewById(R.id.imageViewHeader).getVisibility());
    }

    /** A refresh that fails keeps the messages to tap and stops the spinner. */
    @Test
    public void aFailedRefreshKeepsTheMessages() throws Exception {
        loginAsMember();
        Activity listScreen = start(MitteilungenActivity.class);
        waitForText(listScreen, "Gardeprobe fällt aus");
        // The helper returns the intent a row tap started while a refresh was failing, which shows
        // the rows stayed tappable.
        Intent opened = tapRowWhileARefreshFails(listScreen, R.id.MitteilungenlistView, "Gardeprobe fällt aus");
        assertEquals(MitteilungActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void pushStartOpensItsMessageOnlyWithItsExtras() {
        loginAsMember();
        Intent push = new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class)
                .putExtra("type", "mitteilung").putExtra("item_id", "42");

        // A cold start with the push extras opens the overview, which in turn opens the message.
        Activity overview = next(coldStart(push));
        Activity message = next(overview);

        assertEquals(UebersichtActivity.class, overview.getClass());
        assertEquals(MitteilungActivity.class, message.getClass());
        waitForText(message, "Gardeprobe fällt aus");

        shadowOf(message).clearNextStartedActivities();
        // This cold start carries no extras, so its overview must start no further screen once its
        // content has loaded.
        Activity plainOverview = next(coldStart());
        waitForText(plainOverview, "Alle Mitteilungen");
        assertNull(shadowOf(plainOverview).getNextStartedActivity());
    }

    @Test
    public void nothingFoundShowsPlaceholderOrClosesTheDetail() throws Exception {
        loginAsMember();
        // With an empty messages answer, the list shows one placeholder row and a detail for any
        // id closes itself.
        emptyBackendList("messages");

        Activity listScreen = start(MitteilungenActivity.class);
        waitForText(listScreen, "Derzeit sind keine Mitteilungen vorhanden.");
        assertEquals(1, ((ListView) listScreen.findViewById(R.id.MitteilungenlistView)).getAdapter().getCount());

        Activity detail = start(MitteilungActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MitteilungActivity.class).putExtra("item_id", "42"));
        // The detail finishes on its own when the backend has no such message.
        waitUntil(detail::isFinishing);
    }
}
