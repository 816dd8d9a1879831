/*
 * Drives the key screen of a booking that is in progress. Before each test, the user logs in,
 * books the Compact from now for two hours and brings the CarBox into range. Each test then taps
 * the booking in a newly built bookings list to get the intent that opens KeyController. The
 * helpers chain the user's steps. openKeyScreen waits for the check-in dialog. checkedIn validates
 * it, fills in the mileage dialog and waits for the connected key's READY stage. checkOut does the
 * same steps in its own order and waits for GRACE_PERIOD. The tests assert on the box's log and
 * files, the SDK's key and reservation state, the alarms, and the notifications.
 */
package be.valrania.mymove.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Pair;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import be.valrania.mymove.R;
import be.valrania.mymove.TestSupport;
import be.valrania.mymove.application.KeyzeeApplication;
import be.valrania.mymove.cache.AppCache;
import be.valrania.mymove.application.NotificationService;
import be.valrania.mymove.receiver.BootReceiver;
import be.valrania.mymove.receiver.notif.NotificationReservation;
import be.valrania.mymove.sdk.enums.KeyzeeKeyStage;
import be.valrania.mymove.sdk.enums.KeyzeeSyncStage;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.listener.PushReservationListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.sdk.utils.SecurityUtils;
import be.valrania.mymove.utils.CacheLoader;
import be.valrania.mymove.widget.DialogChecks;
import be.valrania.mymove.widget.DialogConnection;
import be.valrania.mymove.widget.DialogExtend;
import stubs.backend.Backend;
import stubs.box.CarBox;

/**
 * The key screen of a booking in progress, reached from the bookings list with the car box
 * stand-in in range, driven through its dialogs as a user does; then what follows a check: the
 * pushes to the back end and the end-of-booking reminder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CarBox.Socket.class, CarBox.Radio.class})
public class KeyControllerTest {

    // Tests read the commands this box received through log() and its stored files through file().
    private final CarBox box = new CarBox("00:12:6F:00:00:21");
    private KeyzeeApplication app;
    // The booking's id, used to read its end back from the service after an extension.
    private Long reservation;
    // Milliseconds are zeroed so the end read back after an extension can be compared exactly.
    private DateTime end;
    // The login's next intent, kept so that each tapTheKey can build a new bookings activity from
    // it.
    private Intent toBookings;
    private Bookings bookings;
    // Set by checkedInWithADamageThenOut and read by the push test to find the damage on the back
    // end.
    private KeyzeeDamage newDamage;

    @Before
    public void signedInWithABookingInProgress() throws Exception {
        TestSupport.freshBackend();
        app = TestSupport.bindService();
        // Gives the device a Bluetooth address and turns the adapter on, so the app can reach the
        // box.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:01");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The phone can play the app's key sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        toBookings = shadowOf(TestSupport.logIn("anna.peeters@example.org", "Anna-2024")).getNextStartedActivity();

        DateTime begin = DateTime.now();
        end = begin.plusHours(2).withMillisOfSecond(0);
        // Begins now, so the booking is already in progress when the key screen opens.
        reservation = BookingsTest.book(app, begin, end, BookingsTest.COMPACT).getId();
        box.comeInRange();
    }

    @After
    public void leave() {
        // Ends the module session so that no connected key carries over to the next test; the
        // range is static and is reset here too.
        app.getService().endModuleSession();
        CarBox.leaveRange();
    }

    @Test
    public void tappingTheBookingConnectsThroughTheDialogAndOpensTheCheckIn() {
        KeyController key = openKeyScreen();

        // By the time the check-in dialog shows, the connection dialog has been dismissed.
        assertNull(connectionDialog());
        // The first two commands the box receives start with these prefixes, and the state file is
        // read from it.
        assertTrue(box.log().get(0).startsWith("Xz"));
        assertTrue(box.log().get(1).startsWith("Xa"));
        assertTrue(box.log().contains("OJstate.txt"));
        assertEquals("1-ABC-021", BookingsTest.text(key, R.id.key_txt_linkedto));
        // The extend button stays hidden until check-in completes; after READY it shows, as the
        // next test checks.
        assertEquals(View.GONE, key.findViewById(R.id.btn_extend).getVisibility());
    }

    @Test
    public void checkInWithANewDamageWritesItToTheBox() {
        KeyController key = openKeyScreen();
        DialogChecks check = checkDialog(key);
        KeyzeeDamage damage = addScratchOnTheFrontBumper(key, check);

        // Check-in order: the check dialog is validated first, then the mileage dialog, then the
        // key reaches READY.
        click(check.getView(), R.id.check_btn_validate);
        giveMileage(key);
        waitForStage(KeyzeeKeyStage.READY);

        assertEquals(View.VISIBLE, key.findViewById(R.id.btn_extend).getVisibility());
        String state = box.file("state.txt");
        // The new damage's uuid is written to the box's state file, followed by the field values
        // asserted on the next line.
        assertTrue(state, state.contains(damage.getUuid() + ";"));
        assertTrue(state, state.contains(";2;1;20;3;"));
    }

    @Test
    public void aDamageInTheCheckDialogOpensItsDetails() {
        KeyController key = openKeyScreen();
        DialogChecks check = checkDialog(key);
        addScratchOnTheFrontBumper(key, check);

        Gallery gallery = (Gallery) check.getView().findViewById(R.id.check_damagegallery);
        // Position 0 is the damage just added; tapping it starts DamageDetails, which Robolectric
        // records but does not run.
        gallery.performItemClick(null, 0, 0);
        Intent details = shadowOf(key).getNextStartedActivity();
        assertEquals(DamageDetails.class.getName(), details.getComponent().getClassName());

        DamageDetails screen = Robolectric.buildActivity(DamageDetails.class, details).setup().get();
        ListView rows = (ListView) screen.findViewById(R.id.damage_informations);
        // The details screen lists four rows, and the third is the part picked in
        // addScratchOnTheFrontBumper.
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals("Bumper", rows.getAdapter().getItem(2).toString());
    }

    @Test
    public void keyFunctionButtonsReachTheBox() {
        KeyController key = checkedIn();

        // Each button is checked by waiting for its command to appear in the box log, in the order
        // unlock, lock, trunk.
        key.findViewById(R.id.key_function1_btn).performClick();
        TestSupport.waitFor("unlocked", () -> box.log().contains("K99,U01"));
        key.findViewById(R.id.key_function2_btn).performClick();
        TestSupport.waitFor("locked", () -> box.log().contains("L01,E400,K00,S00"));
        key.findViewById(R.id.key_function3_btn).performClick();
        TestSupport.waitFor("trunk opened", () -> box.log().contains("T01"));
        // Lets the UI apply the box's answers before the engine status text is read.
        TestSupport.idle();

        assertEquals(key.getString(R.string.key_controller_engine_stop),
                BookingsTest.text(key, R.id.key_controller_txt_engine_status));
        // The last vibration the key screen requested lasted 250 ms.
        assertEquals(250, shadowOf((Vibrator) key.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void extendingFromTheKeyScreenMovesTheEndOnTheBackEnd() {
        KeyController key = checkedIn();

        key.findViewById(R.id.btn_extend).performClick();
        TestSupport.waitFor("the extend dialog", () -> fragment(key, "dialog_extend") != null);
        DialogExtend extend = (DialogExtend) fragment(key, "dialog_extend");
        // The new-date row opens a time picker; setting it to 1:00 leads to an end exactly one
        // hour later on the back end.
        click(extend.getView(), R.id.layout_new_date);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(1, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        click(extend.getView(), R.id.button_extend);

        // Completion shows as a toast, and the end is read only after that.
        TestSupport.waitFor("extended", () -> key.getString(R.string.extend_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(end.plusHours(1).getMillis(),
                app.getService().getReservation(reservation).getRequestData().getEndDate().getMillis());
    }

    @Test
    public void aCarOutOfRangeIsReportedByItsBoxName() {
        // The box leaves range before the bookings screen is built, so the tap cannot reach it.
        CarBox.leaveRange();
        bookings = Robolectric.buildActivity(Bookings.class, toBookings).setup().get();
        TestSupport.waitFor("the booking is listed", () -> BookingsTest.cell(bookings, "") != null);
        BookingsTest.cell(bookings, "").performClick();
        TestSupport.waitFor("the connection dialog", () -> connectionDialog() != null);
        View dialog = connectionDialog();
        assertEquals(bookings.getString(R.string.booking_dialog_connection_title_1),
                ((TextView) dialog.findViewById(R.id.connection_title)).getText().toString());
        // Advances the main looper by 15 seconds so the connection attempt runs out. The toast
        // names the box, the dialog closes, and no key screen is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        assertEquals("Vehicle BOX-0021 was not found.", ShadowToast.getTextOfLatestToast());
        assertNull(connectionDialog());
        assertNull(TestSupport.nextActivity(bookings));
    }

    @Test
    public void withTheCarBookedRightAfterTheKeyScreenSaysItCannotExtend() {
        // A second booking of the Compact starts 15 minutes after this one ends.
        BookingsTest.book(app, end.plusMinutes(15), end.plusHours(1), BookingsTest.COMPACT);
        KeyController key = checkedIn();

        key.findViewById(R.id.btn_extend).performClick();

        // Extend shows the no-time dialog instead of the extend dialog.
        TestSupport.waitFor("refused", () -> fragment(key, "dialog_extend_no_time") != null);
        assertNull(fragment(key, "dialog_extend"));
    }

    @Test
    public void checkOutEndsTheBookingAndStartsTheGracePeriod() {
        KeyController key = checkedIn();

        checkOut(key);

        // The box received the check-out command, and the extend button is hidden again.
        assertTrue(box.log().contains("A00,I01"));
        assertEquals(View.GONE, key.findViewById(R.id.btn_extend).getVisibility());
        String linkedTo = BookingsTest.text(key, R.id.key_txt_linkedto);
        // The text names the plate and a time starting with 14 or 15, so the check passes however
        // much of the grace period has already run.
        assertTrue(linkedTo, linkedTo.matches("1-ABC-021 locks in 1[45]:\\d\\d"));
    }

    @Test
    public void backLeavesTheKeyScreenAndEndsTheSession() {
        KeyController key = checkedIn();

        key.onBackPressed();

        assertTrue(key.isFinishing());
        // Leaving the screen disconnects the key from the service.
        assertNull(app.getService().getConnectedKey());
    }

    @Test
    public void tappingTheKeyAgainAfterCheckOutWithADamageReopensItInTheGracePeriod() {
        // After check-out the screen is left, and a fresh bookings list is used to reopen the key.
        checkedInWithADamageThenOut().onBackPressed();

        Intent toKeyScreen = tapTheKey();

        // Reconnecting keeps the key in the grace period rather than starting a new check-in.
        assertEquals(KeyzeeKeyStage.GRACE_PERIOD, app.getService().getConnectedKey().getKeyStage());
        KeyController key = Robolectric.buildActivity(KeyController.class, toKeyScreen).setup().get();
        // Lets the screen fill in its texts before they are read.
        TestSupport.idle();
        assertTrue(BookingsTest.text(key, R.id.key_txt_linkedto).startsWith("1-ABC-021 locks in"));
    }

    @Test
    public void afterCheckOutTheCheckDataAndDamagePicturesReachTheBackEnd() {
        checkedInWithADamageThenOut().onBackPressed();
        // The app pushes on each stage change, and a push still running takes a new request's listener
        // over: the request is made again until one answers, twice so the second one starts after the check-out.
        for (int i = 0; i < 2; i++) {
            final boolean[] answered = new boolean[1];
            final PushReservationListener listener = new PushReservationListener() {
                public void onPushDone(List<Pair<KeyzeeReservation, KeyzeeSyncStage>> result) {
                    answered[0] = true;
                }

                public void onError(State state, List<Pair<KeyzeeReservation, KeyzeeSyncStage>> result) {
                    answered[0] = true;
                }
            };
            final int[] idles = new int[1];
            TestSupport.waitFor("pushed", () -> {
                // Repeats the request on the first poll and then on every hundredth (polls 0, 100,
                // 200…) until a listener answers, so a push that is still running has time to
                // finish.
                if (!answered[0] && idles[0]++ % 100 == 0) {
                    app.getService().pushReservations(listener);
                }
                return answered[0];
            });
        }

        // The phone forgets its keys: what it knows from now on comes from the back end only.
        KeyzeeReservation returned = BookingsTest.pulled(app).get(0);
        // Check-in and check-out set the real start and end dates that the back end now returns.
        assertNotNull(returned.getRealData().getStartDate());
        assertNotNull(returned.getRealData().getEndDate());
        assertEquals(newDamage.getUuid(), returned.getDamages().get(0).getUuid());
        // The damage picture taken during check-in can be fetched from the back end.
        assertNotNull(app.getService().getDamageImage(returned.getDamages().get(0), false));
    }

    @Test
    public void afterBootThePollIsScheduledAndACheckedInBookingGetsItsEndReminder() throws Exception {
        KeyController key = checkedIn();
        key.onBackPressed();
        // Cleared so that the next started service is the one BootReceiver starts.
        shadowOf(app).clearStartedServices();

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals("the repeating poll", AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                alarm(alarms, NotificationService.class).getIntervalMs());
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        TestSupport.waitFor("the reminder is set", () -> alarm(alarms, NotificationReservation.class) != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(alarms, NotificationReservation.class);
        // Worked example: with an end at 12:00:00, the reminder alarm is set for 11:45:00.
        assertEquals(end.minusMinutes(15).withSecondOfMinute(0).getMillis(), alarm.getTriggerAtMs());

        // Sending the alarm's PendingIntent delivers the reminder, which posts the notification.
        alarm.operation.send();
        TestSupport.idle();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(app.getString(R.string.warning_key_fifteen_min_left),
                shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    /** The alarm that starts the given component, or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarm(AlarmManager alarms, Class<?> component) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Matches on the component class of the PendingIntent's saved intent; the first match
            // is returned.
            if (component.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ the user's steps

    private KeyController openKeyScreen() {
        // Builds the key screen from the intent the bookings tap started, then waits until the
        // check-in dialog's view exists.
        KeyController key = Robolectric.buildActivity(KeyController.class, tapTheKey()).setup().get();
        TestSupport.waitFor("the check-in dialog", () -> checkDialog(key) != null && checkDialog(key).getView() != null);
        return key;
    }

    /** Taps the booking's key in a new bookings list; returns the intent that opens the key screen. */
    private Intent tapTheKey() {
        // Builds a new Bookings activity from the same login intent each time, so every tap starts
        // from a fresh list.
        bookings = Robolectric.buildActivity(Bookings.class, toBookings).setup().get();
        TestSupport.waitFor("the booking is listed", () -> BookingsTest.cell(bookings, "") != null);
        BookingsTest.cell(bookings, "").performClick();
        // The key screen intent is only started once the app has connected to the box.
        TestSupport.waitFor("the key screen opens", () -> TestSupport.nextActivity(bookings) != null);
        return shadowOf(bookings).getNextStartedActivity();
    }

    /** Check-in with a new damage, then, a second later (the box numbers transactions by its clock's second), check-out. */
    private KeyController checkedInWithADamageThenOut() {
        KeyController key = openKeyScreen();
        DialogChecks check = checkDialog(key);
        newDamage = addScratchOnTheFrontBumper(key, check);
        click(check.getView(), R.id.check_btn_validate);
        giveMileage(key);
        waitForStage(KeyzeeKeyStage.READY);
        // Check-in time in whole seconds. Example: if checkIn is 1000, the wait ends once the
        // clock reaches second 1001.
        long checkIn = System.currentTimeMillis() / 1000;
        TestSupport.waitFor("the next second", () -> System.currentTimeMillis() / 1000 > checkIn);
        checkOut(key);
        return key;
    }

    private KeyController checkedIn() {
        KeyController key = openKeyScreen();
        // Validates the check-in without adding a damage.
        click(checkDialog(key).getView(), R.id.check_btn_validate);
        giveMileage(key);
        waitForStage(KeyzeeKeyStage.READY);
        return key;
    }

    /** Photo, then area, zone, part and severity picked from their lists, then "add". */
    private KeyzeeDamage addScratchOnTheFrontBumper(KeyController key, DialogChecks check) {
        // Form rows: 0 takes the photo, and 1 to 4 open the area, zone, part and severity lists.
        click(check.getView(), R.id.check_damage_add);
        ListView form = (ListView) check.getView().findViewById(R.id.damages_textfields_list);
        form.performItemClick(null, 0, 0);
        Intent camera = shadowOf(key).getNextStartedActivity();
        // The camera's reply carries a 40×30 bitmap in the "data" extra, as a camera thumbnail
        // result does.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(key).receiveResult(camera, Activity.RESULT_OK, photo);
        pick(key, form, 1, "MainArea", "Exterior");
        pick(key, form, 2, "SubArea", "Front");
        pick(key, form, 3, "Element", "Bumper");
        pick(key, form, 4, "Severity", "Scratch");
        click(check.getView(), R.id.add_damage_btn);
        TestSupport.idle();
        // Exactly one new damage must be pending in the dialog before it is returned.
        assertEquals(1, check.getNewDamages().size());
        return check.getNewDamages().get(0);
    }

    private void pick(KeyController key, ListView form, int row, String tag, String choice) {
        // Each form row opens a dialog fragment with the given tag, holding its choices in the
        // zones list.
        form.performItemClick(null, row, row);
        TestSupport.idle();
        ListView list = (ListView) ((DialogFragment) fragment(key, tag)).getView().findViewById(R.id.zones);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Choices are matched on the adapter item's toString; a choice not offered fails the
            // test.
            if (choice.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError(choice + " not offered");
    }

    /** The fuel and mileage dialog that follows a check. */
    private void giveMileage(KeyController key) {
        // Waits until the fragment exists and its view has been created, because fields are filled
        // through the view.
        TestSupport.waitFor("the mileage dialog", () -> fragment(key, "fragment_info_checkin") != null
                && fragment(key, "fragment_info_checkin").getView() != null);
        View info = fragment(key, "fragment_info_checkin").getView();
        ((EditText) info.findViewById(R.id.opt_info_km_value)).setText("12000");
        click(info, R.id.check_btn_validate);
    }

    private void waitForStage(KeyzeeKeyStage stage) {
        // Polls the service's connected key, then idles so the screen catches up with the new
        // stage.
        TestSupport.waitFor(stage.name(), () -> app.getService().getConnectedKey().getKeyStage() == stage);
        TestSupport.idle();
    }

    private void checkOut(KeyController key) {
        // Check-out order is the reverse of check-in: the mileage dialog comes first, then the
        // check dialog, and the key ends in GRACE_PERIOD.
        key.findViewById(R.id.text_checkout).performClick();
        giveMileage(key);
        TestSupport.waitFor("the check-out dialog", () -> checkDialog(key) != null && checkDialog(key).getView() != null);
        click(checkDialog(key).getView(), R.id.check_btn_validate);
        waitForStage(KeyzeeKeyStage.GRACE_PERIOD);
    }

    // ------------------------------------------------------------------ finding views

    private View connectionDialog() {
        // Null once the dialog is dismissed or was never shown.
        Fragment dialog = bookings.getSupportFragmentManager().findFragmentByTag(DialogConnection.CONNECTION_DIALOG);
        return dialog == null ? null : dialog.getView();
    }

    private static DialogChecks checkDialog(KeyController key) {
        return (DialogChecks) fragment(key, "fragment_checkin");
    }

    private static Fragment fragment(KeyController key, String tag) {
        return key.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void click(View root, int id) {
        View view = root.findViewById(id);
        // performClick still runs a disabled view's listener, so the assertion makes a disabled
        // button fail the test instead of being clicked.
        assertTrue("enabled: " + view, view.isEnabled());
        view.performClick();
        TestSupport.idle();
    }

    @Test
    public void aReminderAlreadySetIsNotSetAgainByThePollOfALaterProcess() throws Exception {
        // Once the key is READY and the screen is left, the booking is checked in and due a
        // reminder.
        checkedIn().onBackPressed();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationService poll = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
        TestSupport.waitFor("the reminder is set", () -> alarm(alarms, NotificationReservation.class) != null);
        TestSupport.waitFor("the poll ends", () -> shadowOf(poll).isStoppedBySelf());
        // The first poll's record of the reminder is written to a file whose name is the SHA-512
        // of the environment prefix plus the file suffix.
        TestSupport.waitFor("the reminder's record is kept", () -> CacheLoader.fileExist(app,
                SecurityUtils.computeFileNameSHA512(KeyzeeApplication.ENV + "_app_notification.myove")));
        // The alarm is cancelled so that any alarm found later must have been set by the next
        // poll.
        alarms.cancel(alarm(alarms, NotificationReservation.class).operation);

        // The process ends: the next poll's app cache starts from its files.
        Field instance = AppCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        NotificationService next = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
        TestSupport.waitFor("the next poll ends", () -> shadowOf(next).isStoppedBySelf());

        // The next poll finds the stored record and does not set the reminder again.
        assertNull(alarm(alarms, NotificationReservation.class));
    }

    @Test
    public void aMileageTooLargeForTheAppKeepsTheMileageDialogOpen() {
        KeyController key = openKeyScreen();
        click(checkDialog(key).getView(), R.id.check_btn_validate);
        TestSupport.waitFor("the mileage dialog", () -> fragment(key, "fragment_info_checkin") != null
                && fragment(key, "fragment_info_checkin").getView() != null);
        View info = fragment(key, "fragment_info_checkin").getView();

        ((EditText) info.findViewById(R.id.opt_info_km_value)).setText("3000000000");
        click(info, R.id.check_btn_validate);

        // The mileage dialog stays added and the key does not move past NEED_POST_CHECKING_IN.
        assertTrue(fragment(key, "fragment_info_checkin").isAdded());
        assertEquals(KeyzeeKeyStage.NEED_POST_CHECKING_IN, app.getService().getConnectedKey().getKeyStage());
    }

    @Test
    public void aGaugeInPercentShowsThePercentTheSliderIsAt() throws Exception {
        // The account's cars report their fuel in percent.
        Field backend = TestSupport.class.getDeclaredField("backend");
        backend.setAccessible(true);
        Field data = Backend.class.getDeclaredField("data");
        data.setAccessible(true);
        ((JSONObject) data.get(backend.get(null))).getJSONArray("accounts").getJSONObject(0)
                .getJSONObject("reservationSettings").put("fuelLevelDisplayType", 0.01);
        KeyController key = openKeyScreen();
        click(checkDialog(key).getView(), R.id.check_btn_validate);
        TestSupport.waitFor("the mileage dialog", () -> fragment(key, "fragment_info_checkin") != null
                && fragment(key, "fragment_info_checkin").getView() != null);
        View info = fragment(key, "fragment_info_checkin").getView();

        ((SeekBar) info.findViewById(R.id.opt_info_fuel_seek)).setProgress(29);

        // The percent text shows the slider's progress, followed by the space that text adds.
        assertEquals("29% ", BookingsTest.text(info.findViewById(R.id.opt_info_fuel_percent)));
    }

    @Test
    public void turningTheKeyScreenDuringTheCheckOutMileageLetsTheUserCheckOutAgain() {
        ActivityController<KeyController> screen = turnableCheckedInKeyScreen();
        screen.get().findViewById(R.id.text_checkout).performClick();
        TestSupport.waitFor("the mileage dialog", () -> fragment(screen.get(), "fragment_info_checkin") != null
                && fragment(screen.get(), "fragment_info_checkin").getView() != null);

        // recreate rebuilds the activity, as a rotation does; screen.get() returns the new
        // instance from then on.
        screen.recreate();
        TestSupport.idle();
        // checkOut starts over from the check-out button on the rebuilt screen.
        checkOut(screen.get());

        // The box still receives the check-out command.
        assertTrue(box.log().contains("A00,I01"));
    }

    @Test
    public void turningTheKeyScreenWithTheExtendDialogOpenClosesTheDialog() {
        ActivityController<KeyController> screen = turnableCheckedInKeyScreen();
        screen.get().findViewById(R.id.btn_extend).performClick();
        TestSupport.waitFor("the extend dialog", () -> fragment(screen.get(), "dialog_extend") != null);

        screen.recreate();
        TestSupport.idle();

        // The extend dialog is not restored after the rebuild.
        assertNull(fragment(screen.get(), "dialog_extend"));
    }

    @Test
    public void turningTheKeyScreenWithADamageListOpenClosesTheList() {
        ActivityController<KeyController> screen = turnableKeyScreen();
        DialogChecks check = checkDialog(screen.get());
        click(check.getView(), R.id.check_damage_add);
        ((ListView) check.getView().findViewById(R.id.damages_textfields_list)).performItemClick(null, 1, 1);
        TestSupport.idle();
        assertNotNull(fragment(screen.get(), "MainArea"));

        screen.recreate();
        TestSupport.idle();

        // The list is not restored after the rebuild.
        assertNull(fragment(screen.get(), "MainArea"));
    }

    /** The key screen, under a controller that can turn it, checked in: the key is READY. */
    private ActivityController<KeyController> turnableCheckedInKeyScreen() {
        ActivityController<KeyController> screen = turnableKeyScreen();
        click(checkDialog(screen.get()).getView(), R.id.check_btn_validate);
        giveMileage(screen.get());
        waitForStage(KeyzeeKeyStage.READY);
        return screen;
    }

    /** The key screen, under a controller that can turn it, once its check-in dialog shows. */
    private ActivityController<KeyController> turnableKeyScreen() {
        // The controller is kept rather than the activity, so that tests can call recreate on it.
        ActivityController<KeyController> screen = Robolectric.buildActivity(KeyController.class, tapTheKey()).setup();
        TestSupport.waitFor("the check-in dialog", () -> checkDialog(screen.get()) != null && checkDialog(screen.get()).getView() != null);
        return screen;
    }
}
