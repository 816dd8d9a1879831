/*
 * Drives the booking screen through its own widgets, as a user would. Each test signs in, opens
 * the bookings list, taps its new-booking cell and picks a station with newBooking. It then sets
 * dates with the screen's real date and time pickers and checks either the activity result and the
 * reservations pulled back through the SDK, or the dates the buttons show. The vehicle planning is
 * reached from a car's availability button: its started intent is replayed into a built
 * VehiclePlanning, tapped with synthetic touch events, and its result is handed back to the
 * booking screen by hand. The bound application and the bookings activity set up before each test
 * are the state every test shares.
 */
package be.valrania.mymove.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import be.valrania.mymove.R;
import be.valrania.mymove.TestSupport;
import be.valrania.mymove.application.KeyzeeApplication;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.utils.AndroidDateUtils;

/**
 * Booking a car on the BookingCar screen, opened from the bookings screen, against the back-end
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingCarTest {

    /**
     * Bound afresh before each test; the tests use it to book and to pull reservations through the
     * SDK.
     */
    private KeyzeeApplication app;
    /**
     * Opened with false, so set-up waits only for the refresh button and not for a key cell; the
     * tests only need the new-booking cell.
     */
    private Bookings bookings;

    /**
     * The back end is reset before the service is bound so the service starts from fresh data; the
     * login itself happens inside openBookings.
     */
    @Before
    public void signedIn() throws Exception {
        TestSupport.freshBackend();
        app = TestSupport.bindService();
        bookings = BookingsTest.openBookings(false);
    }

    @Test
    public void bookingACarCreatesItOnTheBackEnd() {
        BookingCar screen = newBooking("Central Station");
        // One step right in the car pager moves the selection to the car asserted below, City EV.
        screen.findViewById(R.id.reservation_pager_arrows_right).performClick();
        // Seconds and milliseconds are zeroed so the start stored on the back end can be compared
        // to the millisecond.
        DateTime begin = DateTime.now().plusDays(3).withTime(14, 0, 0, 0);
        pickDates(screen, begin, begin.plusHours(2));

        screen.findViewById(R.id.reservation_btn_ok).performClick();
        // The reservation is created asynchronously, so the test polls until the activity finishes
        // before it reads the result code.
        TestSupport.waitFor("the screen closes", screen::isFinishing);

        assertEquals(BookingCar.RESULT_RESERVATION_CREATED, shadowOf(screen).getResultCode());
        // pulled clears the key cache first, so these reservations come from the back end and not
        // from what the phone remembers.
        List<KeyzeeReservation> booked = BookingsTest.pulled(app);
        assertEquals(1, booked.size());
        assertEquals("City EV", booked.get(0).getVehicle().getModel());
        // Milliseconds are compared rather than DateTime objects, because Joda's DateTime.equals
        // also compares the zone and chronology.
        assertEquals(begin.getMillis(), booked.get(0).getRequestData().getStartDate().getMillis());
        assertEquals(begin.plusHours(2).getMillis(), booked.get(0).getRequestData().getEndDate().getMillis());
    }

    @Test
    public void aTakenCarOffersAlternativesAndOneIsBooked() {
        // The user's own booking of the car ends 10 minutes before, within the station's buffer.
        DateTime begin = DateTime.now().plusDays(3).withTime(14, 10, 0, 0);
        // Books the Compact from 12:10 to 14:00 when begin is 14:10.
        BookingsTest.book(app, begin.minusHours(2), begin.minusMinutes(10), BookingsTest.COMPACT);
        // No pager arrow is clicked here, so the screen keeps its first car, which the earlier
        // booking holds.
        BookingCar screen = newBooking("Central Station");
        pickDates(screen, begin, begin.plusHours(2));

        screen.findViewById(R.id.reservation_btn_ok).performClick();
        TestSupport.waitFor("alternatives are offered",
                () -> screen.getSupportFragmentManager().findFragmentByTag("dialog_alternative") != null);
        // Idling lets the dialog fragment create its views before getDialog is read.
        TestSupport.idle();
        DialogFragment choice = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog_alternative");
        // The same car right after the buffer (15 minutes) is offered too.
        DateTime after = begin.plusMinutes(5).withZone(BookingsTest.STATION_ZONE);
        assertTrue(BookingsTest.text(choice.getDialog().findViewById(R.id.another_choice_time_list))
                .contains(AndroidDateUtils.formatDate(after) + " " + AndroidDateUtils.formatDate(after.plusHours(2))));
        // Picking this row selects the other car for the same requested time; OK is then pressed
        // again to send it.
        BookingsTest.clickItem((ListView) choice.getDialog().findViewById(R.id.booking_car_another_choice_list), "City EV | 1-ABC-022");
        TestSupport.idle();
        screen.findViewById(R.id.reservation_btn_ok).performClick();
        TestSupport.waitFor("the screen closes", screen::isFinishing);

        assertEquals(BookingCar.RESULT_RESERVATION_CREATED, shadowOf(screen).getResultCode());
        List<KeyzeeReservation> booked = BookingsTest.pulled(app);
        // The list holds the Compact booking made at set-up and the new one. The back end's order
        // is not relied on, so the next line picks the new booking by its model.
        assertEquals(2, booked.size());
        KeyzeeReservation chosen = booked.get(0).getVehicle().getModel().equals("City EV") ? booked.get(0) : booked.get(1);
        assertEquals("City EV", chosen.getVehicle().getModel());
        // The chosen car starts at the requested begin, not at the post-buffer slot of the taken
        // car.
        assertEquals(begin.getMillis(), chosen.getRequestData().getStartDate().getMillis());
    }

    @Test
    public void aFreeSlotOfThePlanningBecomesTheBookingsDates() {
        DateTime tomorrow = DateTime.now().plusDays(1).withTime(10, 0, 0, 0);
        // Holds the Compact from 10:00 to 12:00 tomorrow, so its 11:00 cell is busy and its 14:00
        // cell is free.
        BookingsTest.book(app, tomorrow, tomorrow.plusHours(2), BookingsTest.COMPACT);
        BookingCar screen = newBooking("Central Station");
        ViewGroup cars = (ViewGroup) screen.findViewById(R.id.reservation_pager);
        // Only the pager's attached children are searched; every one that shows "Compact" gets its
        // availability button clicked.
        for (int i = 0; i < cars.getChildCount(); i++) {
            if (BookingsTest.text(cars.getChildAt(i)).contains("Compact")) {
                cars.getChildAt(i).findViewById(R.id.element_vehicle_btn_availability).performClick();
            }
        }
        // Robolectric records the started intent without running it, so the planning is built from
        // it here.
        Intent toPlanning = shadowOf(screen).getNextStartedActivity();
        VehiclePlanning planning = Robolectric.buildActivity(VehiclePlanning.class, toPlanning).setup().get();
        TextView plate = (TextView) planning.findViewById(R.id.planning_header_txt_vehicle_licence);
        // The planning loads asynchronously, and the licence plate text appears once it has
        // loaded.
        TestSupport.waitFor("the planning is shown", () -> plate.length() > 0);
        assertEquals("1-ABC-021", plate.getText().toString());

        // 11:00 falls inside the 10:00–12:00 booking, so the tap opens the unavailable dialog
        // instead of returning a slot.
        tap(planning, tomorrow.withHourOfDay(11));
        assertNotNull("the booked hour shows the booking",
                planning.getSupportFragmentManager().findFragmentByTag("dialogUnavailable"));
        tap(planning, tomorrow.withHourOfDay(14));
        // A tap on a free cell makes the planning finish with its result.
        assertTrue(planning.isFinishing());
        // Built activities do not pass results to each other, so the planning's result code and
        // intent are delivered to the booking screen as onActivityResult would receive them.
        shadowOf(screen).receiveResult(toPlanning, shadowOf(planning).getResultCode(), shadowOf(planning).getResultIntent());

        // After the tap in the free 14:00 cell, the screen shows a begin of 14:01 and an end
        // thirty minutes later, both on tomorrow's date.
        assertEquals(tomorrow.toString("dd/MM/yyyy") + " 14:01 " + tomorrow.toString("dd/MM/yyyy") + " 14:31",
                shownDates(screen));
    }

    @Test
    public void aBookingAllInThePastCannotBeSent() {
        BookingCar screen = newBooking("Central Station");

        // Only the begin is moved, and the end follows it, so the whole booking lies a day in the
        // past.
        pickBegin(screen, DateTime.now().minusDays(1));

        // The OK button is hidden rather than disabled.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.reservation_btn_ok).getVisibility());
        // The end-day button's text takes this exact colour value when the dates are in the past.
        assertEquals(0xFFF42941, ((Button) screen.findViewById(R.id.reservation_btn_date_day_to)).getCurrentTextColor());
    }

    /** Taps the "new booking" cell, opens the screen it starts and picks the station. */
    private BookingCar newBooking(String station) {
        // newBookingCell is the first cell of the first grid page.
        BookingsTest.newBookingCell(bookings).performClick();
        Intent intent = shadowOf(bookings).getNextStartedActivity();
        // setup() runs the activity through create, start and resume, so its views and
        // asynchronous loads are under way.
        BookingCar screen = Robolectric.buildActivity(BookingCar.class, intent).setup().get();
        // The station dialog is added only after the stations have loaded.
        TestSupport.waitFor("the stations are offered",
                () -> screen.getSupportFragmentManager().findFragmentByTag("DialogStation") != null);
        // Idling lets the dialog lay out its rows; clickItem looks only at rows that are shown.
        TestSupport.idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("DialogStation");
        BookingsTest.clickItem((ListView) dialog.getDialog().findViewById(R.id.dialog_station_list), station);
        TestSupport.idle();
        return screen;
    }

    /** Taps the planning's cell of the given hour, a quarter into it, as a finger does. */
    private static void tap(VehiclePlanning planning, DateTime hour) {
        // Finds the week page whose header cell for the day's weekday shows the day of month.
        // Header children are indexed by Joda's getDayOfWeek (1 = Monday … 7 = Sunday). If several
        // pages match, the last one is used.
        ViewGroup weeks = (ViewGroup) planning.findViewById(R.id.planning_pager_week);
        View week = null;
        for (int i = 0; i < weeks.getChildCount(); i++) {
            ViewGroup days = (ViewGroup) weeks.getChildAt(i).findViewById(R.id.planning_pager_panel_header);
            if (BookingsTest.text(days.getChildAt(hour.getDayOfWeek())).contains(hour.toString("dd"))) {
                week = weeks.getChildAt(i);
            }
        }
        ListView hours = (ListView) week.findViewById(R.id.planning_pager_list_week);
        // Scrolls the hour list so the hour's row is the first child shown; the assertion after
        // idling checks that its first cell shows the hour as "HH".
        hours.setSelection(hour.getHourOfDay());
        TestSupport.idle();
        ViewGroup row = (ViewGroup) hours.getChildAt(0);
        assertEquals(hour.toString("HH"), BookingsTest.text(row.getChildAt(0)).trim());
        // The day's cell sits at the same index as its header cell, after the hour label at index
        // 0.
        View cell = row.getChildAt(hour.getDayOfWeek());
        int[] location = new int[2];
        cell.getLocationOnScreen(location);
        // A quarter of the cell's height down from its top.
        float y = cell.getHeight() / 4f;
        long now = SystemClock.uptimeMillis();
        // A DOWN then an UP with the same timestamps make up a tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The event is created at screen coordinates and then moved to coordinates local to
            // the cell, because it is dispatched straight to the cell. The x of 2 keeps it just
            // inside the cell's left edge.
            MotionEvent event = MotionEvent.obtain(now, now, action, location[0] + 2, location[1] + y, 0);
            event.setLocation(2, y);
            cell.dispatchTouchEvent(event);
        }
        // Lets the tap's handlers run, whether they open a dialog or finish the planning.
        TestSupport.idle();
    }

    /** Sets the dates with the screen's date and time pickers, as a user does. */
    static void pickDates(BookingCar screen, DateTime begin, DateTime end) {
        // Only the begin date is picked; the end date is whatever pickBegin leaves, so callers
        // pass an end on the same day offset as the begin.
        pickBegin(screen, begin);
        screen.findViewById(R.id.reservation_btn_date_time_to).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker, and the positive button is what calls the screen's time
        // listener.
        time.updateTime(end.getHourOfDay(), end.getMinuteOfHour());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Checks the four buttons against the "dd/MM/yyyy HH:mm" form that shownDates joins.
        assertEquals(begin.toString("dd/MM/yyyy HH:mm ") + end.toString("dd/MM/yyyy HH:mm"), shownDates(screen));
    }

    /** Sets the begin date and time with the screen's pickers; the end keeps its distance to the begin. */
    static void pickBegin(BookingCar screen, DateTime begin) {
        // The day is picked before the time.
        screen.findViewById(R.id.reservation_btn_date_day_from).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Joda counts months 1–12 and DatePicker counts 0–11; May is 5 in Joda and 4 here.
        date.updateDate(begin.getYear(), begin.getMonthOfYear() - 1, begin.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        screen.findViewById(R.id.reservation_btn_date_time_from).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(begin.getHourOfDay(), begin.getMinuteOfHour());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Begin date and time, end date and time, as the screen's buttons show them. */
    static String shownDates(BookingCar screen) {
        // Joins the four button texts with single spaces, for example "12/05/2025 14:00 12/05/2025
        // 16:00".
        return ((Button) screen.findViewById(R.id.reservation_btn_date_day_from)).getText() + " "
                + ((Button) screen.findViewById(R.id.reservation_btn_date_time_from)).getText() + " "
                + ((Button) screen.findViewById(R.id.reservation_btn_date_day_to)).getText() + " "
                + ((Button) screen.findViewById(R.id.reservation_btn_date_time_to)).getText();
    }

    @Test
    public void theThirtyFirstOfAMonthCanBePickedAfterADayOfAThirtyDayMonth() {
        BookingCar screen = newBooking("Central Station");
        // April is used because it has only 30 days; the year ahead keeps the date in the future.
        DateTime april = DateTime.now().plusYears(1).withMonthOfYear(4).withDayOfMonth(15).withTime(10, 0, 0, 0);
        pickBegin(screen, april);

        // Joda applies the month first (15 April becomes 15 May) and then day 31, so the date is
        // valid. Picking it right after an April date checks that the screen does not place day 31
        // into April.
        DateTime may = april.withMonthOfYear(5).withDayOfMonth(31);
        pickBegin(screen, may);

        // The message shows the full text when the check fails.
        assertTrue(shownDates(screen), shownDates(screen).startsWith(may.toString("dd/MM/yyyy HH:mm")));
    }

    @Test
    public void aFreeSlotTappedAfterAnEventBeginningOnTheHourStartsAfterThatEvent() {
        // The booking ends at 10:00, where the station's 15 minutes of buffer begin; the tap, a quarter
        // into the 10:00 cell, falls where they end.
        DateTime tomorrow = DateTime.now().plusDays(1).withTime(10, 0, 0, 0);
        // The Compact is booked from 09:00 to 10:00 tomorrow.
        BookingsTest.book(app, tomorrow.minusHours(1), tomorrow, BookingsTest.COMPACT);
        VehiclePlanning planning = openPlanning(compactsPlanning());

        tap(planning, tomorrow);
        assertTrue(planning.isFinishing());

        DateTime begin = (DateTime) shadowOf(planning).getResultIntent().getExtras().get(VehiclePlanning.KEY_BEGIN_DATE);
        // Worked example: the booking ends at 10:00, the buffer runs to 10:15, and the returned
        // begin is 10:16, one minute later.
        assertEquals(tomorrow.plusMinutes(16).getMillis(), begin.getMillis());
    }

    @Test
    public void aPlanningOpenedAtAnotherScreenWidthPaintsItsFreeHoursAtItsOwnCellWidth() {
        // Both plannings are built from the same intent, once in the default configuration and
        // once in landscape.
        Intent toPlanning = compactsPlanning();
        openPlanning(toPlanning);

        // The "+" adds landscape to the current qualifiers; activities built after this use it.
        RuntimeEnvironment.setQualifiers("+land");
        VehiclePlanning planning = openPlanning(toPlanning);

        ViewGroup weeks = (ViewGroup) planning.findViewById(R.id.planning_pager_week);
        ListView hours = (ListView) weeks.getChildAt(0).findViewById(R.id.planning_pager_list_week);
        // The first shown hour row of the first week page; child 1 is the first day cell, after
        // the hour label.
        View cell = ((ViewGroup) hours.getChildAt(0)).getChildAt(1);
        // The shadow canvas records the rectangles drawn on it, which the assertion then reads.
        Canvas canvas = new Canvas(Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888));
        cell.draw(canvas);
        // Drawn first the border strip, then the available background.
        assertEquals(cell.getWidth(), shadowOf(canvas).getDrawnRect(1).right, 0);
    }

    /** Opens a new booking at Central Station and taps the Compact's planning; returns the intent it starts. */
    private Intent compactsPlanning() {
        BookingCar screen = newBooking("Central Station");
        ViewGroup cars = (ViewGroup) screen.findViewById(R.id.reservation_pager);
        for (int i = 0; i < cars.getChildCount(); i++) {
            if (BookingsTest.text(cars.getChildAt(i)).contains("Compact")) {
                cars.getChildAt(i).findViewById(R.id.element_vehicle_btn_availability).performClick();
            }
        }
        return shadowOf(screen).getNextStartedActivity();
    }

    private static VehiclePlanning openPlanning(Intent toPlanning) {
        VehiclePlanning planning = Robolectric.buildActivity(VehiclePlanning.class, toPlanning).setup().get();
        TextView plate = (TextView) planning.findViewById(R.id.planning_header_txt_vehicle_licence);
        TestSupport.waitFor("the planning is shown", () -> plate.length() > 0);
        return planning;
    }
}
