/*
 * Checks the events screens against the test backend without logging in. The first test opens one
 * event from the list and checks the intents started by its share, calendar, route and shop
 * buttons. The others check that a failed refresh keeps the list usable, and that an event without
 * a shop link falls back to its page on the backend's base URL.
 */
package de.drabero.knz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

import com.example.lukasz.knz.R;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;

public class EventsTest extends AppTestBase {

    /**
     * The events list shows short and full dates and opens an event, whose buttons share it,
     * enter it in the calendar at its date and time, route to its address and open its shop link.
     */
    @Test
    public void eventsListOpensEventWithItsButtons() {
        VeranstaltungenActivity list = start(VeranstaltungenActivity.class);
        String rows = waitForText(list, "Große Prunksitzung");
        // Each row shows the short date, the title and the full date with time, each followed by a
        // newline.
        assertTrue(rows, rows.contains("06.02\nGroße Prunksitzung\n06.02.2027 19.11 Uhr\n"));
        tapRow(list.findViewById(R.id.VeranstaltungenlistView), "Große Prunksitzung");
        Activity event = next(list);
        String shown = waitForText(event, "Der Höhepunkt der Session");
        assertTrue(shown, shown.contains("Bürgerhaus, Am Markt 4, 12345 Musterstadt") && shown.contains("06.02.2027 19.11 Uhr")
                && shown.contains("18.00 Uhr") && shown.contains("25,00 €"));

        event.findViewById(R.id.ShareButton).performClick();
        Intent share = shadowOf(event).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the site link alone, with no event details.
        assertEquals("http://www.festverein.example", share.getStringExtra(Intent.EXTRA_TEXT));

        event.findViewById(R.id.AddToCalendarButton).performClick();
        Intent calendar = shadowOf(event).getNextStartedActivity();
        // The expected begin is 06.02.2027 19:11 in the default zone, in epoch milliseconds, so
        // the check holds in any zone.
        long begin = LocalDateTime.of(2027, 2, 6, 19, 11).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        // This is the MIME type of a single calendar event item.
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        assertEquals(begin, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The entry ends 3600000 ms, one hour, after it begins.
        assertEquals(begin + 3600000, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Große Prunksitzung, 19:11", calendar.getStringExtra(CalendarContract.Events.TITLE));

        event.findViewById(R.id.CalculateRouteButton).performClick();
        Intent route = shadowOf(event).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The umlaut is sent as its UTF-8 bytes, %C3%BC, and spaces and commas use form encoding.
        assertEquals("geo:0,0?q=B%C3%BCrgerhaus%2C+Am+Markt+4%2C+12345+Musterstadt", route.getDataString());
        assertEquals("com.google.android.apps.maps", route.getPackage());

        event.findViewById(R.id.ShopButton).performClick();
        Intent shop = shadowOf(event).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://club.example/shop/prunksitzung", shop.getDataString());
    }

    /** A refresh that fails keeps the events to tap and stops the spinner. */
    @Test
    public void aFailedRefreshKeepsTheEvents() throws Exception {
        VeranstaltungenActivity list = start(VeranstaltungenActivity.class);
        waitForText(list, "Große Prunksitzung");
        // After the refresh has failed, the tapped row must still start the event's detail
        // activity.
        Intent opened = tapRowWhileARefreshFails(list, R.id.VeranstaltungenlistView, "Große Prunksitzung");
        assertEquals(VeranstaltungActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** An event without a shop link sends its shop button to the event's page on the club's site. */
    @Test
    public void eventWithoutShopLinkOpensItsSitePage() {
        VeranstaltungenActivity list = start(VeranstaltungenActivity.class);
        waitForText(list, "Kinderkarneval");
        tapRow(list.findViewById(R.id.VeranstaltungenlistView), "Kinderkarneval");
        Activity event = next(list);
        waitForText(event, "Spiele, Tanz und Kostümprämierung");
        event.findViewById(R.id.ShopButton).performClick();
        Intent shop = shadowOf(event).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // The fallback page is built from the backend's base URL and the event's id, 22.
        assertEquals(backend.baseUrl() + "veranstaltungen/22", shop.getDataString());
    }
}
