package be.valrania.mymove.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.subclass.KeyzeeActivity;
import be.valrania.mymove.adapter.KeyAdapter;
import be.valrania.mymove.listener.AsyncImageListener;
import be.valrania.mymove.loader.AsyncImage;
import be.valrania.mymove.pojo.AppUser;
import be.valrania.mymove.sdk.enums.KeyzeeConnectionStatus;
import be.valrania.mymove.sdk.enums.KeyzeeConnectionSubStatus;
import be.valrania.mymove.sdk.enums.KeyzeeReservationStatus;
import be.valrania.mymove.sdk.enums.KeyzeeRole;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.impl.KeyzeeKey;
import be.valrania.mymove.sdk.service.listener.ConnectionListener;
import be.valrania.mymove.sdk.service.listener.PullReservationsListener;
import be.valrania.mymove.sdk.service.listener.VehicleLocationListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStatusConnection;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicle;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicleLocation;
import be.valrania.mymove.utils.AndroidInternetUtils;
import be.valrania.mymove.utils.AndroidUtils;
import be.valrania.mymove.widget.DialogConnection;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

/**
 * Choose a bookings to update
 * 
 */
public class Bookings extends KeyzeeActivity implements SensorEventListener {

    /**
     * Key to synchronize value. Values :
     * @see #SYNCRONIZE_INTERFACE
     * @see #SYNCRONIZE_SERVER
     * @see #SYNCRONIZE_CACHE
     */
    public static final String KEY_SYNCHRONIZE_VALUE = "synchronize";
    /**
     * Synchronize process on user interface.
     */
    public static final byte SYNCRONIZE_INTERFACE = 3;
    /**
     * Synchronize process on server and cache.
     */
    public static final byte SYNCRONIZE_SERVER = 1;
    /**
     * Synchronize process on cache.
     */
    public static final byte SYNCRONIZE_CACHE = 2;
    /**
     * List of bookings to show
     */
    private List<KeyzeeReservation> listReservation;
    /**
     * Pager of bookings
     */
    private ViewPager pagerReservation;
    /**
     * Last angle of the phone used to rotate the keys.
     */
    private float lastAngleSensor;
    /**
     * Sensor manager to catch accelerometer events.
     */
    private SensorManager sensorManager;
    /**
     * Minimum angle change before the keys are rotated.
     */
    private static final double SENSOR_CHANGE_GAP = 0.18;
    /**
     * Timer used to refresh the reservation list.
     */
    private TimerRefresh timerRefresh;
    /**
     * Timer that runs timerRefresh; cancelled when the refresh stops, so its thread ends.
     */
    private Timer timer;
    /**
     * Button to refresh.
     */
    private Button btnRefresh;

    private boolean isResumeFromAnotherActivity = false;

    /**
     * Used to init the intent.
     * @param context The Context.
     * @param syncValue The synchronize value.
     * @return intent to launch.
     * @see #KEY_SYNCHRONIZE_VALUE
     */
    public static Intent initBooking(Context context, byte syncValue) {
        // Stored as a byte because launchSynchro reads it back with getByte.
        return new Intent().setClass(context, Bookings.class).putExtra(KEY_SYNCHRONIZE_VALUE, syncValue);
    };

    @Override
    public void initView() {
        super.initView();
        setContentView(R.layout.l_bookings);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        // Selection view
        pagerReservation = (ViewPager) findViewById(R.id.reservation_list);
        btnRefresh = (Button) findViewById(R.id.btn_refresh);
        // The adapter is set before the indicator is bound, because CirclePageIndicator requires
        // the pager to already have an adapter.
        pagerReservation.setAdapter(new KeyAdapter(this));
        CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.reservation_pager_circle_indicator);
        titleIndicator.setViewPager(pagerReservation);
    }

    @Override
    public void initValue() {
        super.initValue();
        listReservation = service.getReservations();
    }

    @Override
    public void initDynamiqueContent() {
        super.initDynamiqueContent();
        KeyAdapter adapterBooking = (KeyAdapter) pagerReservation.getAdapter();
        // Removal happens before sorting. The list is changed in place, so it must support remove.
        // An empty list just draws no reservation keys.
        cleanPastReservation();
        // Order comes from KeyzeeReservation's natural ordering.
        Collections.sort(listReservation);
        adapterBooking.drawKeys(listReservation);
        pagerReservation.setVisibility(View.VISIBLE);
    }

    /**
     * Start a timer to refresh in minute change.
     */
    private synchronized void startTimerRefresh() {
        if (timerRefresh != null) {
            timerRefresh.cancel();
            timerRefresh = null;
        }
        timerRefresh = new TimerRefresh();
        // Fires one second past the next minute boundary so the refresh sees the new minute, e.g.
        // at second 45 the delay is (61 - 45) * 1000 = 16000 ms. The delay is always between 2 and
        // 61 seconds.
        int delay = (61 - DateTime.now().getSecondOfMinute()) * 1000;
        timer = new Timer();
        if (timer != null) {
            timer.schedule(timerRefresh, delay);
        }
    }

    /**
     * Stop the refresh timer.
     */
    private synchronized void stopTimerRefresh() {
        if (timerRefresh != null) {
            timerRefresh.cancel();
            timerRefresh = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }

    @Override
    public void initListener() {
        super.initListener();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        btnRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                synchronize();
            }
        });
    }

    /**
     * Remove finished and past reservations from the list.
     * @return True if a reservation was removed, else false.
     */
    private boolean cleanPastReservation() {
        boolean dateChange = false;
        for (int i = 0; i < listReservation.size(); i++) {
            KeyzeeReservation reservation = listReservation.get(i);
            switch (reservation.getStatus()) {
            case FINISHED:
            case PAST: {
                // The post-decrement makes the next pass revisit index i, which now holds the
                // following element. Without it, two past reservations in a row would leave the
                // second one in place.
                listReservation.remove(i--);
                dateChange = true;
                break;
            }
            default: {
            }
            }
        }
        return dateChange;
    }

    @Override
    protected void loadingMode() {
        super.loadingMode();
        if (btnRefresh != null) {
            btnRefresh.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void loadingCompleteMode() {
        super.loadingCompleteMode();
        if (btnRefresh != null) {
            btnRefresh.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean canGoback() {
        // Removing home button in Bookings
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sensorManager != null) {
            // Registered in onResume and unregistered in onPause, so the accelerometer runs only
            // while the screen is shown.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (service != null) {
            service.pushReservations(null);
            KeyzeeKey connectedKey = service.getConnectedKey();
            // Auto-connection
            if (!isResumeFromAnotherActivity && connectedKey != null) {
                connectedKey.connect(new ConnectionListenerImpl(), null, this, true, true); 
            } else {
                startTimerRefresh();
                // Execute the synchronization given by the KEY_SYNCHRONIZE_VALUE extra, if any.
                launchSynchro();
            }
        }
        // Reset so the next plain resume can auto-connect again.
        isResumeFromAnotherActivity = false;
    };

    @Override
    public void onPause() {
        super.onPause();
        // The minute refresh stops while paused. It is restarted on resume only when no
        // auto-connection happens.
        stopTimerRefresh();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Launch the synchronization defined by the {@link #KEY_SYNCHRONIZE_VALUE} extra.
     */
    public void launchSynchro() {
        if (service != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey(KEY_SYNCHRONIZE_VALUE)) {
                launchSynchro(extras.getByte(KEY_SYNCHRONIZE_VALUE));
                // Removed after use so later resumes fall back to an interface refresh instead of
                // repeating the requested synchronisation.
                getIntent().removeExtra(KEY_SYNCHRONIZE_VALUE);
            } else {
                launchSynchro(SYNCRONIZE_INTERFACE);
            }
        }
    }

    /**
     * Launch the synchronization of the value.
     * @param type The type of synchronization.
     */
    public void launchSynchro(final byte type) {
        // Posted to the UI thread because TimerRefresh calls this from the Timer thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                switch (type) {
                // A server synchronisation falls back to a local refresh when offline.
                // SYNCRONIZE_CACHE, SYNCRONIZE_INTERFACE and any other value only refresh.
                case SYNCRONIZE_SERVER:
                    if (AndroidInternetUtils.isConnected(Bookings.this)) {
                        synchronize();
                    } else {
                        refresh();
                    }
                    break;
                default:
                    refresh();
                    break;
                }
            }
        });

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The X-axis reading is halved and scaled by PI, e.g. 0.2 gives about 0.314, which is past
        // the 0.18 gap when the last angle was 0.
        float angle = (float) (event.values[0] / 2.0f * Math.PI);
        // The gap is measured against the last angle actually applied, not the last reading, so
        // slow drift builds up until it crosses the gap.
        if (Math.abs(lastAngleSensor - angle) > SENSOR_CHANGE_GAP) {
            rotateKeys(angle);
        }
    }

    /**
     * Rotate the key to match with the new angle.
     * @param angle new angle.
     */
    private void rotateKeys(float angle) {
        if (pagerReservation != null) {
            KeyAdapter adapterBooking = (KeyAdapter) pagerReservation.getAdapter();
            if (adapterBooking != null) {
                adapterBooking.rotate(pagerReservation.getCurrentItem(), lastAngleSensor, angle);
                // Updated only when a rotation was applied, which keeps the gap check relative to
                // what the keys show.
                lastAngleSensor = angle;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult runs before the following onResume, so this flag stops that resume from
        // reconnecting to the key.
        isResumeFromAnotherActivity = true;
        switch (requestCode) {
        // Booking creation
        case BOOKING_CAR_ACTIVITY_RESULT: {
            switch (resultCode) {
            case RESULT_RESERVATION_CREATED: {
                AndroidUtils.toastBottom(getApplicationContext(), R.string.booking_creation_success, Toast.LENGTH_SHORT).show();
                launchSynchro(SYNCRONIZE_CACHE);
                break;
            }
            // 0 is the cancelled result, which leaves the list as it is.
            case RESULT_CANCELED: {
                break;
            }
            // The list is refreshed here without a success message.
            case RESULT_RESERVATION_SYNC: {
                launchSynchro(SYNCRONIZE_CACHE);
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
            }
            break;
        }
        // Booking edition
        case BOOKING_CAR_PREVIEW_ACTIVITY_RESULT: {
            switch (resultCode) {
            case RESULT_RESERVATION_UPDATED: {
                AndroidUtils.toastBottom(getApplicationContext(), R.string.booking_update_success, Toast.LENGTH_SHORT).show();
                launchSynchro(SYNCRONIZE_CACHE);
                break;
            }
            case RESULT_RESERVATION_CANCELED: {
                AndroidUtils.toastBottom(getApplicationContext(), R.string.booking_cancelling_success).show();
                launchSynchro(SYNCRONIZE_CACHE);
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
            }
            break;
        }
        // Key connection
        case KEY_ACTIVITY_RESULT: {
            switch (resultCode) {
            case RESULT_KEY_ERROR:
                break;
            case RESULT_KEY_DISCONNECTION:
                // The message is shown only if no key stayed connected after leaving the key
                // controller.
                if (service.getConnectedKey() == null) {
                    AndroidUtils.toastBottom(getApplicationContext(), R.string.module_disconnected).show();
                }
                // Clearing the flag lets the coming resume reconnect automatically if a key is
                // still connected.
                isResumeFromAnotherActivity = false;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
            break;
        }
        // Close all activities
        case 100: {
            // Passes 100 on so the calling activity can close too. The timer is stopped so it does
            // not fire after finishing.
            setResult(100);
            stopTimerRefresh();
            finish();
            break;
        }
        default: {
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
        }
    }

    /**
     * Synchronize booking list on server. And init the screen loading manager.
     */
    private void synchronize() {
        if (service != null) {
            if (AndroidInternetUtils.isConnected(this, true)) {
                // Loading stays on until the pull fails or every image has loaded. onProcessDone
                // does not end it.
                changeLoading(true);
                service.pushReservations(null);
                service.pullReservations(new UpdatedReservationsListenerImpl());
            } else {
                // Offline, the screen is rebuilt from the reservations already held by the
                // service.
                launchSynchro(SYNCRONIZE_CACHE);
            }
        }
    }

    /**
     * Init the view with listBooking and making the screen loading manager.
     */
    private void refresh() {
        // If not authenticated, the previous list is kept and redrawn.
        if (service != null && service.isAuthenticated()) {
            listReservation = service.getReservations();
        }
        // Cleared before redrawing so the screen leaves loading state even when no synchronisation
        // ran.
        onLoading = false;
        initDynamiqueContent();
    }

    /**
     * Start the {@link BookingCar} activity to create a booking if connected.
     */
    public void keyCreation() {
        AppUser lastUser = cache.getLastUser();
        // Drivers are not allowed to create bookings
        if (lastUser != null && !KeyzeeRole.DRIVER.equals(lastUser.getRole())) {
            if (AndroidInternetUtils.isConnected(this, R.string.booking_not_connected)) {
                startActivityForResult(new Intent().setClass(this, BookingCar.class), BOOKING_CAR_ACTIVITY_RESULT);
            }
        } else {
            AndroidUtils.toastBottom(this, R.string.error_no_permission_access).show();
        }
    }

    /**
     * Start the {@link BookingCarPreview} activity to see information too modify the booking.
     * @param reservation The reservation.
     */
    public void keyEdit(KeyzeeReservation reservation) {
        // A null reservation starts booking creation instead of editing.
        if (reservation != null) {
            Intent intent = new Intent(this, BookingCarPreview.class);
            intent.putExtra(BookingCarPreview.KEY_ID_RESERVATION, reservation.getId());
            startActivityForResult(intent, BOOKING_CAR_PREVIEW_ACTIVITY_RESULT);
        } else {
            keyCreation();
        }
    }

    /**
     * Connect to the key of the reservation if its status allows it, otherwise show a message.
     * @param reservaton The reservation.
     */
    public void keyConnection(KeyzeeReservation reservaton) {
        if (reservaton != null) {
            // Expiry is checked before status, so an expired reservation shows only the expired
            // message whatever its status.
            if (reservaton.isExpired()) {
                AndroidUtils.toastBottom(this, R.string.key_state_expired).show();
            } else {
                switch (reservaton.getStatus()) {
                case CREATED: {
                    // Not yet active
                    AndroidUtils.toastBottom(this, R.string.key_not_active_yet).show();
                    break;
                }
                case READY:
                case IN_USE:
                case LATE:
                case GRACE_PERIOD:
                    // Only these statuses connect to the key. Any other non-expired status is
                    // ignored without a message.
                    KeyzeeKey key = service.useKey(reservaton.getId());
                    if (key != null) {
                        key.connect(new ConnectionListenerImpl(), null, this, true, true);
                    }
                    break;
                default:
                    // No connect
                    break;

                }
            }
        }
    }

    /**
     * Retrieve the vehicle location and show it in a map application.
     */
    public void keyLocation(KeyzeeReservation reservation) {
        // When offline, nothing happens and no message is shown. The reservation must not be null.
        if (AndroidInternetUtils.isConnected(this)) {
            KeyzeeKey key = service.useKey(reservation.getId());
            if (key != null) {
                changeLoading(true);
                key.getLocation(new VehicleLocationListenerImpl());
            }
        }
    }

    /**
     * Timer to launch {@link #refresh()} at minute change.
     */
    private class TimerRefresh extends TimerTask {

        @Override
        public void run() {
            launchSynchro(SYNCRONIZE_INTERFACE);
            // A TimerTask cannot be scheduled again, so each minute a new task is created on a new
            // Timer. Only the current task does so, so a stop from onPause during this run holds.
            synchronized (Bookings.this) {
                if (timerRefresh == this) {
                    stopTimerRefresh();
                    startTimerRefresh();
                }
            }
        }
    }

    /**
     * Listener that defines what appens when user success to update its booking list.
     */
    private class UpdatedReservationsListenerImpl extends KeyzeeListenerImpl implements PullReservationsListener {

        @Override
        public void onProcessDone() {
            // Do nothing
        }

        @Override
        public void onError(State state) {
            super.onError(state);
            // On error, the stored reservations are still redrawn so the screen does not stay
            // empty.
            changeLoading(false);
            refresh();
        }

        @Override
        public void onPullReservation(List<KeyzeeReservation> keyzeeReservations) {
            loadImage(keyzeeReservations);
        }

        /**
         * Load image for each keyzeeReservation.
         * @param keyzeeReservations The ketReservations.
         */
        protected void loadImage(List<KeyzeeReservation> keyzeeReservations) {
            List<KeyzeeVehicle> vehicles = new ArrayList<KeyzeeVehicle>();
            List<KeyzeeDamage> damages = new ArrayList<KeyzeeDamage>();
            // Every reservation must return a non-null damage list, as addAll is applied to it. An
            // empty reservation list still runs AsyncImage, which then triggers the refresh.
            for (KeyzeeReservation keyzeeReservation : keyzeeReservations) {
                vehicles.add(keyzeeReservation.getVehicle());
                damages.addAll(keyzeeReservation.getDamages());
            }
            new AsyncImage(vehicles, damages, service, getApplicationContext(), new AsyncImageListenerImpl()).execute();
        }
    }

    /**
     * Listener that defines what happens when all images of all the booking are loaded for save them in cache.
     */
    private class AsyncImageListenerImpl implements AsyncImageListener {

        @Override
        public void onLoadComplet() {
            changeLoading(false);
            refresh();
        }

    }

    /**
     * Listener that defines what happens when the connection status change.
     */
    private class ConnectionListenerImpl implements ConnectionListener {

        /**
         * Dialog used to show the state of connection.
         */
        private DialogConnection connectionDialog;

        @Override
        public void onConnectionFailed(KeyzeeStatusConnection status, Integer errorCode) {
            show(status);
        }

        @Override
        public void onConnectionChange(KeyzeeStatusConnection status) {
            show(status);
        }

        /**
         * Show the progress of the connection. When the synchronization to the device is successful or
         * skipped, launch the {@link KeyController} activity.
         * @param status
         */
        synchronized void show(KeyzeeStatusConnection status) {
            // Synchronisation to the device only drives the loading state and the next screen.
            // Every other status goes to the connection dialog.
            if (status.getStatus().equals(KeyzeeConnectionStatus.SYNC_TO_DEVICE)) {
                switch (status.getSub()) {
                case BEGIN: {
                    changeLoading(true);
                    break;
                }
                case CANCELED: {
                    changeLoading(false);
                    break;
                }
                // A skipped synchronisation opens the key controller the same way a successful one
                // does. Its result comes back under request 403.
                case SUCCESSFUL:
                case SKIPPED: {
                    changeLoading(false);
                    Intent intent = new Intent(Bookings.this, KeyController.class);
                    startActivityForResult(intent, KEY_ACTIVITY_RESULT);
                    break;
                }
                case FAILED: {
                    AndroidUtils.toastBottom(getApplicationContext(), R.string.module_synchronisation_fail).show();
                    changeLoading(false);
                    break;
                }
                default:
                    changeLoading(false);
                    break;
                }
            } else {
                if (connectionDialog == null) {
                    // Try to retrieve an existing dialog
                    connectionDialog = (DialogConnection) getSupportFragmentManager().findFragmentByTag(
                            "ConnectionDialog");
                }
                if (connectionDialog == null) {
                    connectionDialog = new DialogConnection();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(connectionDialog, "ConnectionDialog");
                    // Allows the commit after the state has been saved, since connection callbacks
                    // can arrive then. The dialog may then not be restored with the activity.
                    fragmentTransaction.commitAllowingStateLoss();
                    // A key must be connected at this point, as its broadcast name is read without
                    // a null check.
                    connectionDialog.setBroadcastName(service.getConnectedKey().getBroadcastName());
                    connectionDialog.setState(status);
                }
                // The state is pushed only once the dialog is attached. A dialog just created got
                // its first state above.
                if (connectionDialog.getActivity() != null) {
                    connectionDialog.setState(status);
                }
            }
        }
    }

    /**
     * Listener that define what happens when the open vehicle location is a success. Show the
     * localization of the vehicle.
     */
    private class VehicleLocationListenerImpl extends KeyzeeListenerImpl implements VehicleLocationListener {
        @Override
        public void onVehicleLocation(KeyzeeVehicleLocation location) {
            String vehicleLabel = location.getVehicle().getLicensePlate();
            String latitude = String.valueOf(location.getLatitude()).replace(",", ".");
            String longitude = String.valueOf(location.getLongitude()).replace(",", ".");
            // Builds a geo URI with a labelled pin, e.g. latitude 50.5 and longitude 4.5 give
            // "geo:50.5,4.5?q=50.5%2C4.5(plate)". The comma in the query is encoded but the
            // parentheses are left as they are.
            String uriBegin = "geo:" + latitude + "," + longitude;
            String query = location.getLatitude() + "," + longitude + "(" + vehicleLabel + ")";
            String encodedQuery = Uri.encode(query);
            String uriString = uriBegin + "?q=" + encodedQuery;
            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString)));
        }

    }
}
