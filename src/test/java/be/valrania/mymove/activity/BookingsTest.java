/*
 * Tests the bookings screen after login and provides the static helpers that the other booking
 * tests share. The SDK helpers book and pull reservations with listener callbacks. Each one stores
 * the callback's answer in a one-element array the listener captures and polls it with
 * TestSupport.waitFor, which turns asynchronous calls into plain return values. The text helper
 * walks a view tree and collects the texts of visible TextViews. cell, clickItem and the
 * assertions match views against that text with contains. One test also checks that the reminder
 * poll service releases its wake locks.
 */
package be.valrania.mymove.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import be.valrania.mymove.R;
import be.valrania.mymove.TestSupport;
import be.valrania.mymove.application.KeyzeeApplication;
import be.valrania.mymove.application.NotificationService;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.listener.CreateReservationListener;
import be.valrania.mymove.sdk.service.listener.PullReservationsListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUserVehicle;

/**
 * The bookings screen after login, against the back-end stand-in. The static helpers are shared
 * with the other booking screen tests of this package.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingsTest {

    /** Stations of backend-data.json are in this zone, and the app shows their local time. */
    static final DateTimeZone STATION_ZONE = DateTimeZone.forID("Europe/Brussels");
    /** The Compact (1-ABC-021) at Central Station. */
    static final long COMPACT = 31L;

    /**
     * Bound afresh before each test; book and pulled go through its service.
     */
    private KeyzeeApplication app;

    /**
     * The back end is reset before the service is bound, and the login runs last so it talks to
     * the fresh data.
     */
    @Before
    public void signedIn() throws Exception {
        TestSupport.freshBackend();
        app = TestSupport.bindService();
        // Takes the login's started intent off the queue so that later checks of the next started
        // activity do not see it.
        shadowOf(TestSupport.logIn("anna.peeters@example.org", "Anna-2024")).getNextStartedActivity();
    }

    @Test
    public void theUsersBookingsShowInTheKeyGrid() {
        // Built in the station zone with seconds and milliseconds zeroed, because the key cell
        // shows station local time as "dd/MM - HH:mm".
        DateTime begin = DateTime.now(STATION_ZONE).plusHours(2).withSecondOfMinute(0).withMillisOfSecond(0);
        book(app, begin, begin.plusHours(3), COMPACT);
        // Cleared so the bookings screen loads the new booking from the back end rather than from
        // the phone's key cache.
        app.getService().cleanKeyCache();

        Bookings bookings = openBookings(true);

        // text puts a space after each TextView, so trim removes the one after the last text.
        assertEquals("Compact " + begin.toString("dd/MM - HH:mm"), text(cell(bookings, "Compact")).trim());
    }

    @Test
    public void locatingTheCarOpensAMapAtItsPosition() {
        DateTime begin = DateTime.now(STATION_ZONE).plusMinutes(10);
        book(app, begin, begin.plusHours(1), COMPACT);
        Bookings bookings = openBookings(true);

        // The empty string matches any key cell, so this is the first key cell found.
        cell(bookings, "").findViewById(R.id.item_key_locate_txt_panel).performClick();
        TestSupport.waitFor("a map is opened", () -> TestSupport.nextActivity(bookings) != null);

        Intent map = shadowOf(bookings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent carries the car's coordinates, with the comma in the query
        // percent-encoded and the licence plate as the label.
        assertEquals("geo:50.8454,4.3571?q=50.8454%2C4.3571(1-ABC-021)", map.getDataString());
    }

    /** Logs in and opens the bookings screen the login screen goes on to, once it has pulled the bookings. */
    static Bookings openBookings(boolean withBooking) {
        // Logs in again, because Login's next started activity is the intent used to build the
        // bookings screen.
        Login login = TestSupport.logIn("anna.peeters@example.org", "Anna-2024");
        Bookings bookings = Robolectric.buildActivity(Bookings.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // The refresh button becomes visible once the pull is over; withBooking also waits for a
        // key cell to be laid out.
        TestSupport.waitFor("the bookings are shown", () -> bookings.findViewById(R.id.btn_refresh).getVisibility() == View.VISIBLE
                && (!withBooking || cell(bookings, "") != null));
        return bookings;
    }

    /** The bookings the back end holds for the user, pulled afresh through the SDK. */
    static List<KeyzeeReservation> pulled(KeyzeeApplication app) {
        final List<KeyzeeReservation> pulled = new ArrayList<KeyzeeReservation>();
        // Arrays serve as mutable holders, because the anonymous listener can only capture
        // effectively final locals.
        final boolean[] done = new boolean[1];
        app.getService().cleanKeyCache();
        app.getService().pullReservations(new PullReservationsListener() {
            // Only this callback sets done, so a pull that ends through any other callback leaves
            // waitFor polling.
            public void onPullReservation(List<KeyzeeReservation> reservations) { pulled.addAll(reservations); done[0] = true; }
            public void onProcessDone() { }
            public void onAccesDenied(State s) { fail("pull: " + s.getErrorCode()); }
            public void onError(State s) { fail("pull: " + s.getErrorCode()); }
        });
        // Waits for the SDK's asynchronous reply.
        TestSupport.waitFor("pulled", () -> done[0]);
        return pulled;
    }

    /** The "new booking" cell of the first page. */
    static View newBookingCell(Bookings bookings) {
        ViewGroup pager = (ViewGroup) bookings.findViewById(R.id.reservation_list);
        // The new-booking cell is the first child of the first page's grid.
        return ((GridView) pager.getChildAt(0).findViewById(R.id.grid_key)).getChildAt(0);
    }

    /** Clicks the shown row of the list whose text contains the given one. */
    static void clickItem(AbsListView list, String contains) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(contains)) {
                // Children are only the rows that are shown, so the adapter position is the first
                // visible position plus the child index.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // The failure message includes all the text the list shows, to show what was offered.
        fail("no row shows " + contains + " in " + text(list));
    }

    /** Books through the SDK, as set-up for a screen; fails on any refusal. */
    public static KeyzeeReservation book(KeyzeeApplication app, DateTime begin, DateTime end, long assignation) {
        // Holds either the created reservation or the State of a refusal or error, whichever
        // callback comes first.
        final Object[] answer = new Object[1];
        app.getService().createReservation(begin, end, assignation, false, false, null, new CreateReservationListener() {
            public void onCreate(KeyzeeReservation r) { answer[0] = r; }
            public void OnUserAlreadyHasReservation(State s, KeyzeeReservation r) { answer[0] = s; }
            public void OnVehicleNotAvailable(State s, KeyzeeUserVehicle a) { answer[0] = s; }
            public void onProcessDone() { }
            public void onAccesDenied(State s) { answer[0] = s; }
            public void onError(State s) { answer[0] = s; }
        });
        TestSupport.waitFor("booked", () -> answer[0] != null);
        // A State in the holder fails here; the message shows it.
        assertTrue("booked: " + answer[0], answer[0] instanceof KeyzeeReservation);
        return (KeyzeeReservation) answer[0];
    }

    /** The shown key cell (not the "new booking" one) whose text contains the given one, or null. */
    static View cell(Bookings bookings, String contains) {
        ViewGroup pager = (ViewGroup) bookings.findViewById(R.id.reservation_list);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i).findViewById(R.id.grid_key);
            for (int j = 0; j < grid.getChildCount(); j++) {
                View cell = grid.getChildAt(j);
                // Only key cells have item_key_img, which keeps the new-booking cell out of the
                // search even for an empty string.
                if (cell.findViewById(R.id.item_key_img) != null && text(cell).contains(contains)) {
                    return cell;
                }
            }
        }
        return null;
    }

    /** The text of a screen's text view. */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The texts a view shows, each followed by a space. */
    static String text(View view) {
        // Hidden or gone views add nothing, so text the user cannot see never matches.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Each TextView's text is followed by a space so that adjacent texts do not run
            // together.
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    @Test
    public void aSecondStartOfTheReminderPollLeavesNoWakeLockHeldOnceItEnds() {
        // Start ids 1 and 2 make two start commands on one service instance, as a second start of
        // the poll would.
        ServiceController<NotificationService> poll = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // The lock taken by the first start, captured before the second start can create another.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        poll.startCommand(0, 2);
        TestSupport.waitFor("the poll ends", () -> shadowOf(poll.get()).isStoppedBySelf());

        // The service is destroyed after it has stopped itself, and then the first lock must no
        // longer be held.
        poll.destroy();

        assertFalse(first.isHeld());
    }
}
