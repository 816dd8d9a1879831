/*
 * Drives the booking details screen through its actions against the local Backend, with the test
 * account signed in. Each test books through the SDK, opens Bookings and long-presses the key to
 * reach BookingCarPreview. Every screen it starts is then built from the recorded intent, because
 * Robolectric only records starts. Results are checked twice: through the result code the closing
 * screen sets, and through the booking as pulled again from the server. Tests that need a booking
 * in progress first check in with a CarBox over the shadowed Bluetooth adapter, and the box leaves
 * range after every test.
 */
package be.valrania.mymove.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import be.valrania.mymove.R;
import be.valrania.mymove.TestSupport;
import be.valrania.mymove.application.KeyzeeApplication;
import be.valrania.mymove.sdk.enums.KeyzeeConnectionStatus;
import be.valrania.mymove.sdk.enums.KeyzeeConnectionSubStatus;
import be.valrania.mymove.sdk.enums.KeyzeeKeyFunction;
import be.valrania.mymove.sdk.enums.KeyzeeKeyStage;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.ex.StateModule;
import be.valrania.mymove.sdk.service.listener.CancelReservationListener;
import be.valrania.mymove.sdk.service.listener.ConnectionListener;
import be.valrania.mymove.sdk.service.listener.KeyCheckingListener;
import be.valrania.mymove.sdk.service.listener.KeyFunctionListener;
import be.valrania.mymove.sdk.service.listener.KeyStageListener;
import be.valrania.mymove.sdk.service.impl.KeyzeeKey;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStatusConnection;
import be.valrania.mymove.utils.AndroidDateUtils;
import stubs.box.CarBox;

/**
 * The details screen of a booking (long press on its key) and what it leads to: modify, cancel,
 * extend and remote return, against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CarBox.Socket.class, CarBox.Radio.class})
public class BookingCarPreviewTest {

    private KeyzeeApplication app;

    @Before
    public void signedIn() throws Exception {
        TestSupport.freshBackend();
        app = TestSupport.bindService();
        // The Bookings intent the login starts is taken and dropped, because each test opens its
        // own Bookings screen.
        shadowOf(TestSupport.logIn("anna.peeters@example.org", "Anna-2024")).getNextStartedActivity();
    }

    @After
    public void leave() {
        // Takes any CarBox that checkedIn put in range out again, so the next test starts with no
        // box nearby.
        CarBox.leaveRange();
    }

    @Test
    public void showsTheBookingsCarAndDates() {
        DateTime begin = DateTime.now().plusDays(2).withTime(9, 30, 0, 0);
        BookingsTest.book(app, begin, begin.plusHours(3), BookingsTest.COMPACT);

        BookingCarPreview preview = preview();

        // The model and plate are those the Backend gives the COMPACT car.
        assertEquals("Compact", BookingsTest.text(preview, R.id.element_vehicle_txt_model));
        assertEquals("1-ABC-021", BookingsTest.text(preview, R.id.element_vehicle_txt_licence));
        // Dates are expected in the station's zone rather than the device's, each after its label
        // and a space.
        assertEquals(preview.getString(R.string.bookingcar_preview_from) + " "
                + AndroidDateUtils.formatKeyMediumDate(begin.withZone(BookingsTest.STATION_ZONE)),
                BookingsTest.text(preview, R.id.element_reservation_txt_date_from));
        assertEquals(preview.getString(R.string.bookingcar_preview_to) + " "
                + AndroidDateUtils.formatKeyMediumDate(begin.plusHours(3).withZone(BookingsTest.STATION_ZONE)),
                BookingsTest.text(preview, R.id.element_reservation_txt_date_to));
    }

    @Test
    public void modifyingTheDatesUpdatesTheBackEnd() {
        DateTime begin = DateTime.now().plusDays(2).withTime(9, 30, 0, 0);
        Long id = BookingsTest.book(app, begin, begin.plusHours(3), BookingsTest.COMPACT).getId();
        BookingCarPreview preview = preview();

        // The edit button starts BookingCar, and the test builds that screen from the intent the
        // preview recorded.
        preview.findViewById(R.id.reservation_action_btn_edit).performClick();
        BookingCar edit = Robolectric.buildActivity(BookingCar.class, shadowOf(preview).getNextStartedActivity()).setup().get();
        // Waiting for the update button to become visible keeps the date pick from running before
        // the screen has loaded the booking.
        TestSupport.waitFor("the car is shown", () -> edit.findViewById(R.id.reservation_btn_update).getVisibility() == View.VISIBLE);
        // The screen shows the booking's dates in its station's time.
        DateTime newBegin = begin.plusDays(1).withZone(BookingsTest.STATION_ZONE).withTime(15, 0, 0, 0);
        // Only the start is picked, and the end is left for the screen to shift.
        BookingCarTest.pickBegin(edit, newBegin);
        // The shown start, down to the minute, must match the picked time in the station zone.
        assertTrue(BookingCarTest.shownDates(edit).startsWith(newBegin.toString("dd/MM/yyyy HH:mm")));
        edit.findViewById(R.id.reservation_btn_update).performClick();
        TestSupport.waitFor("the screen closes", edit::isFinishing);

        assertEquals(BookingCar.RESULT_RESERVATION_UPDATED, shadowOf(edit).getResultCode());
        KeyzeeReservation updated = BookingsTest.pulled(app).get(0);
        assertEquals(id, updated.getId());
        // Compared as epoch millis, so zones play no part.
        assertEquals(newBegin.getMillis(), updated.getRequestData().getStartDate().getMillis());
        // For example, a booking from 09:30 to 12:30 moved to 15:00 the next day ends at 18:00 and
        // keeps its three hours.
        assertEquals("the end moved along", newBegin.plusHours(3).getMillis(), updated.getRequestData().getEndDate().getMillis());
    }

    @Test
    public void cancellingRemovesTheBookingFromTheBackEnd() {
        BookingsTest.book(app, DateTime.now(), DateTime.now().plusHours(2), BookingsTest.COMPACT);
        BookingCarPreview preview = preview();

        preview.findViewById(R.id.reservation_action_btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the screen closes", preview::isFinishing);

        assertEquals(BookingCarPreview.RESULT_RESERVATION_CANCELED, shadowOf(preview).getResultCode());
        // Pulling from the server again shows the booking gone.
        assertTrue(BookingsTest.pulled(app).isEmpty());
    }

    @Test
    public void extendingSendsTheNewEndDate() {
        // Trimmed to whole minutes because the time picker works in hours and minutes, and a
        // leftover second would break the exact millis comparison below.
        DateTime end = DateTime.now().plusHours(2).withSecondOfMinute(0).withMillisOfSecond(0);
        // A check-in puts the booking in progress before the preview opens.
        Long id = checkedIn(BookingsTest.book(app, DateTime.now(), end, BookingsTest.COMPACT));
        BookingCarPreview preview = preview();

        preview.findViewById(R.id.reservation_action_btn_extend).performClick();
        TestSupport.waitFor("the extend screen is started", () -> TestSupport.nextActivity(preview) != null);
        ExtendBooking extend = Robolectric.buildActivity(ExtendBooking.class, shadowOf(preview).getNextStartedActivity()).setup().get();
        // The cap shown is the end plus 8 hours, in the station zone.
        assertEquals("the account's cap of 8 hours", AndroidDateUtils.formatKeyMediumDate(end.plusHours(8).withZone(BookingsTest.STATION_ZONE)),
                BookingsTest.text(extend, R.id.max_time));
        long now = SystemClock.uptimeMillis();
        // A raw ACTION_DOWN at (5, 5) inside the container opens the time picker. Both of its
        // event times are the current uptime.
        extend.findViewById(R.id.new_date_container).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker value 1:30 is read as the extra time: an end at 11:00 becomes 12:30, 90
        // minutes later, as asserted below.
        time.updateTime(1, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        extend.findViewById(R.id.btnExtend).performClick();
        TestSupport.waitFor("the screen closes", extend::isFinishing);

        assertEquals(ExtendBooking.RESULT_RESERVATION_EXTENTED, shadowOf(extend).getResultCode());
        assertEquals(end.plusMinutes(90).getMillis(), BookingsTest.pulled(app).get(0).getRequestData().getEndDate().getMillis());
        // The same booking id carries the new end, so no second booking was made.
        assertEquals(id, BookingsTest.pulled(app).get(0).getId());
    }

    @Test
    public void remoteReturnEndsTheBookingOnTheBackEnd() {
        // Checked in first so that the booking is in progress.
        checkedIn(BookingsTest.book(app, DateTime.now(), DateTime.now().plusHours(2), BookingsTest.COMPACT));
        BookingCarPreview preview = preview();

        preview.findViewById(R.id.reservation_action_btn_restitution).performClick();
        TestSupport.idle();
        DialogFragment check = (DialogFragment) preview.getSupportFragmentManager().findFragmentByTag("dialog_offline_check_out");
        ((CheckBox) check.getDialog().findViewById(R.id.check_location)).setChecked(true);
        ((CheckBox) check.getDialog().findViewById(R.id.check_operator)).setChecked(true);
        // Validates once both confirmation boxes of the offline check-out dialog are ticked.
        check.getDialog().findViewById(R.id.validate_button).performClick();
        TestSupport.waitFor("the screen closes", preview::isFinishing);

        // A return reports the same result code as a cancellation.
        assertEquals(BookingCarPreview.RESULT_RESERVATION_CANCELED, shadowOf(preview).getResultCode());
        // A real end date on the pulled booking shows it was returned on the server.
        assertNotNull("returned", BookingsTest.pulled(app).get(0).getRealData().getEndDate());
    }

    @Test
    public void extendingIsRefusedWhenTheNextBookingLeavesNoTime() {
        // Whole minutes, as in the extend test.
        DateTime end = DateTime.now().plusHours(2).withSecondOfMinute(0).withMillisOfSecond(0);
        // The car's next booking begins one station buffer (15 minutes) after this one ends.
        BookingsTest.book(app, end.plusMinutes(15), end.plusHours(1), BookingsTest.COMPACT);
        // Booked after the following booking, then checked in.
        checkedIn(BookingsTest.book(app, DateTime.now(), end, BookingsTest.COMPACT));
        BookingCarPreview preview = preview();

        preview.findViewById(R.id.reservation_action_btn_extend).performClick();
        // The refusal is a dialog fragment on the preview itself.
        TestSupport.waitFor("the refusal is shown",
                () -> preview.getSupportFragmentManager().findFragmentByTag("dialog_extend_no_time") != null);

        // No extend screen is started.
        assertNull(TestSupport.nextActivity(preview));
    }

    /** Opens the bookings screen and long-presses the booking's key, as a user does for details. */
    private BookingCarPreview preview() {
        Bookings bookings = BookingsTest.openBookings(true);
        BookingsTest.cell(bookings, "").performLongClick();
        // Taking the intent consumes it, and the preview is built with its extras.
        Intent intent = shadowOf(bookings).getNextStartedActivity();
        return Robolectric.buildActivity(BookingCarPreview.class, intent).setup().get();
    }

    /**
     * Checks in at the car box stand-in through the SDK, as the key screen does, so that the
     * booking is in progress.
     */
    private Long checkedIn(KeyzeeReservation reservation) {
        // The adapter gets an address and is switched on before the key tries to connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:01");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A CarBox at this address is put in range before the key connects.
        new CarBox("00:12:6F:00:00:21").comeInRange();
        Box box = new Box();
        // The same Box receives the SDK's callbacks during the connection and during the steps
        // after it.
        app.getService().useKey(reservation.getId()).connect(box, null, box, true, true);
        // Each step waits on a field the callbacks set: synced after a successful sync, then the
        // stage through NEED_POST_CHECKING_IN to READY.
        TestSupport.waitFor("connected", () -> box.synced);
        // No damages are reported at check-in.
        app.getService().getConnectedKey().checkingIn(box, Collections.<KeyzeeDamage>emptyList(), true);
        TestSupport.waitFor("checked in", () -> box.stage == KeyzeeKeyStage.NEED_POST_CHECKING_IN);
        app.getService().getConnectedKey().postCheckingIn(box, 80, 12000);
        TestSupport.waitFor("ready", () -> box.stage == KeyzeeKeyStage.READY);
        // The module session is ended once the key is READY, before any screen uses the service.
        app.getService().endModuleSession();
        return reservation.getId();
    }

    /** Takes the SDK's answers while the key talks to the car box. */
    private static class Box implements ConnectionListener, KeyFunctionListener, KeyCheckingListener, KeyStageListener {
        /**
         * volatile because waitFor reads these fields on the test thread while the callbacks may
         * write them from another thread.
         */
        volatile boolean synced;
        volatile KeyzeeKeyStage stage;

        public void onConnectionChange(KeyzeeStatusConnection status) {
            // The OR keeps synced true once a successful sync has been seen, whatever statuses
            // follow.
            synced |= status.getStatus() == KeyzeeConnectionStatus.SYNC_TO_DEVICE
                    && status.getSub() == KeyzeeConnectionSubStatus.SUCCESSFUL;
        }

        /**
         * Every failure callback throws AssertionError naming the status or the code.
         */
        public void onConnectionFailed(KeyzeeStatusConnection status, Integer errorCode) {
            throw new AssertionError("connection failed: " + status.getStatus() + " " + errorCode);
        }

        public void onChecking(KeyzeeKey key, List<KeyzeeDamage> newDamages) {
            stage = key.getKeyStage();
        }

        public void onStageChange(KeyzeeKey key) {
            stage = key.getKeyStage();
        }

        public void onInvalidStageChange(KeyzeeKey key) {
            throw new AssertionError("invalid stage " + key.getKeyStage());
        }

        public void onError(StateModule state) {
            throw new AssertionError("box error " + state.getCode());
        }

        /**
         * A finished function needs no action here.
         */
        public void onFunctionDone(KeyzeeKeyFunction function) {
        }

        public void onError(KeyzeeKeyFunction function, StateModule state) {
            throw new AssertionError("box error " + state.getCode());
        }
    }

    @Test
    public void deletingABookingTheServiceNoLongerHoldsLeavesTheScreenUsable() {
        Long id = BookingsTest.book(app, DateTime.now(), DateTime.now().plusHours(2), BookingsTest.COMPACT).getId();
        BookingCarPreview preview = preview();
        // Meanwhile the booking is cancelled elsewhere, so the service drops its key.
        final boolean[] cancelled = new boolean[1];
        // Cancelling through the key directly plays a cancellation made elsewhere. The one-element
        // array lets the anonymous listener report back.
        app.getService().useKey(id).cancel(new CancelReservationListener() {
            public void onCancelReservation() { cancelled[0] = true; }
            public void onProcessDone() { }
            public void onAccesDenied(State s) { }
            public void onError(State s) { }
        });
        TestSupport.waitFor("cancelled", () -> cancelled[0]);
        // After the cancellation the service returns no key for the id.
        assertNull(app.getService().useKey(id));

        // Deleting again from the now stale preview must not leave a loading dialog up.
        preview.findViewById(R.id.reservation_action_btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        // Either the newest dialog is not a ProgressDialog, or it is no longer showing.
        assertTrue("no loading left on", !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }
}
