/*
 * Drives a connected virtual car key through its reservation stages on one screen: check-in,
 * optional fuel and mileage entry, ready use with function buttons, extension, check-out, and a
 * grace-period countdown before the screen closes. The key comes from the service in initValue,
 * and initDynamiqueContent fills in the plate and energy type, registers this activity as the
 * key's disconnection and function listener, then calls changeStage. changeStage switches on the
 * key stage to show dialogs and set widget visibility. The SDK listener inner classes store the
 * key they receive in the key field and call changeStage again, so the screen keeps re-dispatching
 * until the OVER stage finishes it. Check dialogs report back through the CheckListener callbacks,
 * and the energyLevel and kilometers fields carry check-out values between the info dialog and the
 * damage check.
 */
package be.valrania.mymove.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.subclass.KeyzeeActivity;
import be.valrania.mymove.listener.CheckListener;
import be.valrania.mymove.loader.AsyncImage;
import be.valrania.mymove.receiver.notif.NotificationReservation;
import be.valrania.mymove.sdk.enums.KeyzeeEnergyType;
import be.valrania.mymove.sdk.enums.KeyzeeKeyFunction;
import be.valrania.mymove.sdk.enums.KeyzeeKeyStage;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.ex.StateModule;
import be.valrania.mymove.sdk.service.impl.KeyzeeKey;
import be.valrania.mymove.sdk.service.listener.DisconnectionListener;
import be.valrania.mymove.sdk.service.listener.KeyCheckingListener;
import be.valrania.mymove.sdk.service.listener.KeyLocationListener;
import be.valrania.mymove.sdk.service.listener.KeyStageListener;
import be.valrania.mymove.sdk.service.listener.ReservationMaxExtendDateListener;
import be.valrania.mymove.sdk.service.listener.ReservationUpdateEndDateListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeGeoPoint;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVirtualKeyCommand;
import be.valrania.mymove.utils.AndroidGPSUtils;
import be.valrania.mymove.utils.AndroidInternetUtils;
import be.valrania.mymove.utils.AndroidStringUtils;
import be.valrania.mymove.utils.AndroidUtils;
import be.valrania.mymove.utils.KeyzeeUtils;
import be.valrania.mymove.widget.DialogChecks;
import be.valrania.mymove.widget.DialogError;
import be.valrania.mymove.widget.DialogExtend;
import be.valrania.mymove.widget.DialogOptionnalKeyInfo;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Implements DisconnectionListener so the SDK can report a lost link through onDisconnection, and
 * CheckListener so the check and info dialogs can hand their results back to this activity.
 */
public class KeyController extends KeyzeeActivity implements DisconnectionListener, CheckListener {
    /**
     * Fragment tags are used both to show dialogs and to find or dismiss them later, so a new
     * dialog under the same tag can replace an earlier one instead of stacking on top of it.
     */
    private static final String FRAGMENT_CHECKIN = "fragment_checkin";
    private static final String FRAGMENT_INFO_CHECKIN = "fragment_info_checkin";
    private static final String DIALOG_EXTEND = "dialog_extend";
    private static final String DIALOG_EXTEND_NO_TIME = "dialog_extend_no_time";

    private TextView txtLinkedto;
    private TextView txtEnergytype;
    private Button btnCheckout;
    private Button btnExtend;
    private TextView txtEngineStatus;
    private TextView txtExtend;
    private TextView txtCheckout;
    private ImageButton fn1;
    private ImageButton fn2;
    private ImageButton fn3;
    private ImageButton fn4;
    private ImageView imgStateEngine;
    private KeyzeeKey key;
    /**
     * Check-out mileage and energy level entered in the info dialog. They are held here until
     * KeyCheckingOutListenerImpl passes them to postCheckingOut, and both are set to 0 when the
     * reservation requests neither value.
     */
    private int kilometers;
    private int energyLevel;
    /**
     * Grace-period countdown. It stays null until modeGrace starts it, and finish cancels it.
     */
    private CountDownTimer mTimer;

    @Override
    public void initView() {
        super.initView();
        setContentView(R.layout.l_key_controller);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // On pause only the "cannot extend" error dialog is removed; the check and info dialogs
        // stay attached.
        dismissFragments(DIALOG_EXTEND_NO_TIME);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the link dropped while the screen was in the background, the screen closes with
        // vibration feedback instead of showing controls for a key that is gone.
        if (key != null && !key.isConnected()) {
            disconnected(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the right menu. While a loading operation runs, back is ignored;
        // otherwise it disconnects the key without vibration and finishes.
        if (mRightMenuOpen) {
            animateRightMenu();
        } else {
            if (!onLoading) {
                disconnected(false);
            }
        }
    }

    @Override
    public void initValue() {
        super.initValue();

        // A null key means no key is connected, so the activity disconnects, which finishes it,
        // and throws to stop the remaining setup.
        key = service.getConnectedKey();
        if (key == null) {
            disconnected(false);
            throw new RuntimeException();
        }
    }

    @Override
    public void initWidget() {
        super.initWidget();
        imgStateEngine = (ImageView) findViewById(R.id.key_controller_img_engine_status);
        btnExtend = (Button) findViewById(R.id.btn_extend);
        btnCheckout = (Button) findViewById(R.id.text_checkout);
        txtExtend = (TextView) findViewById(R.id.key_txt_extend);
        txtCheckout = (TextView) findViewById(R.id.key_txt_checkout);
        txtLinkedto = (TextView) findViewById(R.id.key_txt_linkedto);
        txtEnergytype = (TextView) findViewById(R.id.key_energytype);
        txtEngineStatus = (TextView) findViewById(R.id.key_controller_txt_engine_status);
        fn1 = (ImageButton) findViewById(R.id.key_function1_btn);
        fn2 = (ImageButton) findViewById(R.id.key_function2_btn);
        fn3 = (ImageButton) findViewById(R.id.key_function3_btn);
        fn4 = (ImageButton) findViewById(R.id.key_function4_btn);

    }


    @Override
    public void onDisconnection(KeyzeeReservation reservation) {
        // This result code lets the calling screen tell a dropped link apart from other exits.
        setResult(RESULT_KEY_DISCONNECTION);
        disconnected(true);
    }


    @Override
    public void initDynamiqueContent() {
        super.initDynamiqueContent();
        txtLinkedto.setText(key.getReservation().getVehicle().getLicensePlate());
        // KeyzeeUtils.energyText maps the vehicle's energy type to a string resource id, and the
        // resolved text is shown wrapped in parentheses.
        txtEnergytype.setText("(" + getResources().getString(KeyzeeUtils.energyText(key.getReservation().getVehicle().getEnergy())) + ")");
        // Listeners are registered only on a connected key. The function listener is this
        // activity, whose doCommand handles function requests.
        if (key.isConnected()) {
            key.setDisconnectionListener(this);
            key.setFunctionListener(this);
        }
        changeStage();
    }

    /**
     * Opens the damage check dialog for check-in (true) or check-out (false). Any earlier dialog
     * under the same tag is dismissed first so only one is shown. openDoors tells the dialog
     * whether the key supports UNLOCK, and the existing damages and damage definitions come from
     * the key.
     */
    public void showCheckDialog(boolean isCheckIn) {
        dismissFragments(FRAGMENT_CHECKIN);
        DialogChecks checkPopup = new DialogChecks();
        Bundle bundle = new Bundle();
        bundle.putBoolean("checkState", isCheckIn);
        bundle.putBoolean("openDoors", key.commandExist(KeyzeeKeyFunction.UNLOCK));
        bundle.putParcelableArrayList("existingDamage", (ArrayList) key.getDamages());
        bundle.putSerializable("damageDefinition", key.getDamageDefinitions());
        checkPopup.setArguments(bundle);
        checkPopup.show(getSupportFragmentManager(), FRAGMENT_CHECKIN);
        // The listener is set after show so the dialog reports checkValidated or checkCanceled
        // back to this activity.
        checkPopup.setlistener(KeyController.this);
    }

    /**
     * Central dispatcher for the key stage. Every SDK success callback in this class ends by
     * calling it, so each stage transition updates the screen here.
     */
    private void changeStage() {
        if (service != null) {
            // Guarded because the service may be null. The reservations are pushed on every stage
            // change.
            service.pushReservations(null);
        }
        switch (key.getKeyStage()) {
            // Check-in is pending: controls are hidden and the damage dialog opens in check-in
            // mode.
            case NEED_CHECKING_IN:
                changeLoading(false);
                showCheckDialog(true);
                modeChecking();
                break;
            case NEED_POST_CHECKING_IN:
                changeLoading(false);
                dismissFragments(FRAGMENT_CHECKIN);
                KeyzeeReservation reservation = key.getReservation();
                // When the reservation requests neither fuel nor mileage, the info dialog is
                // skipped and check-in is posted with 0, 0. The answer comes back through
                // KeyStageListenerImpl.
                if (!reservation.isRequestFuelLevel() && !reservation.isRequestMileage()) {
                    changeLoading(true);
                    key.postCheckingIn(new KeyStageListenerImpl(), 0, 0);
                } else {
                    // An info dialog already registered under the tag is reused rather than a
                    // second one being added, and its listener is rebound so it reports to this
                    // instance.
                    DialogOptionnalKeyInfo checkin_info_popup = (DialogOptionnalKeyInfo) getSupportFragmentManager().findFragmentByTag(FRAGMENT_INFO_CHECKIN);
                    if (checkin_info_popup == null) {
                        checkin_info_popup = new DialogOptionnalKeyInfo(reservation, true);
                    }
                    checkin_info_popup.setlistener(KeyController.this);
                    if (!checkin_info_popup.isAdded()) {
                        checkin_info_popup.show(getSupportFragmentManager(), FRAGMENT_INFO_CHECKIN);
                    }
                }
                modeChecking();

                break;
            // READY: both check dialogs are cleared and the full control set is shown.
            case READY:
                dismissFragments(FRAGMENT_CHECKIN);
                DialogOptionnalKeyInfo checkin_info_popup = (DialogOptionnalKeyInfo) getSupportFragmentManager().findFragmentByTag(FRAGMENT_INFO_CHECKIN);
                if (checkin_info_popup != null) {
                    checkin_info_popup.dismiss();
                }
                changeLoading(false);
                modeReady();
                break;
            // Check-out is posted with zeros here. The stage result returns through
            // KeyStageListenerImpl, which calls changeStage again.
            case NEED_POST_CHECKING_OUT:
                dismissFragments(FRAGMENT_CHECKIN);
                changeLoading(true);
                key.postCheckingOut(new KeyStageListenerImpl(), 0, 0);
                break;
            case GRACE_PERIOD:
                dismissFragments(FRAGMENT_CHECKIN);
                changeLoading(false);
                modeGrace();
                break;
            case OVER:
                finish();
                break;
            // Any other stage is handled the same way as NEED_CHECKING_IN.
            default:
                changeLoading(false);
                showCheckDialog(true);
                modeChecking();
                break;
        }
    }


    @Override
    protected void loadingMode() {
        // The isShowing checks mean show and dismiss are called only when the state actually
        // changes, and a null progress dialog is skipped.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    protected void loadingCompleteMode() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * INVISIBLE keeps the layout space for the engine image, function buttons and status text,
     * while GONE collapses the extend and check-out controls. The image is also set to
     * key_disconnected while it is hidden.
     */
    private void modeChecking() {
        imgStateEngine.setVisibility(View.INVISIBLE);
        imgStateEngine.setImageResource(R.drawable.key_disconnected);
        fn1.setVisibility(View.INVISIBLE);
        fn2.setVisibility(View.INVISIBLE);
        fn3.setVisibility(View.INVISIBLE);
        fn4.setVisibility(View.INVISIBLE);
        btnExtend.setVisibility(View.GONE);
        btnCheckout.setVisibility(View.GONE);
        txtExtend.setVisibility(View.GONE);
        txtCheckout.setVisibility(View.GONE);
        txtEngineStatus.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows every control and binds the function buttons through initKey.
     */
    private void modeReady() {
        imgStateEngine.setVisibility(View.VISIBLE);
        imgStateEngine.setImageResource(R.drawable.key_connected);
        fn1.setVisibility(View.VISIBLE);
        fn2.setVisibility(View.VISIBLE);
        fn3.setVisibility(View.VISIBLE);
        fn4.setVisibility(View.VISIBLE);
        btnExtend.setVisibility(View.VISIBLE);
        btnCheckout.setVisibility(View.VISIBLE);
        txtExtend.setVisibility(View.VISIBLE);
        txtCheckout.setVisibility(View.VISIBLE);
        txtEngineStatus.setVisibility(View.VISIBLE);
        initKey();
    }

    /**
     * The function buttons stay usable, but extend, check-out and the energy type are hidden.
     * txtLinkedto is reused for the countdown text.
     */
    private void modeGrace() {
        imgStateEngine.setVisibility(View.VISIBLE);
        imgStateEngine.setImageResource(R.drawable.key_led_ended);
        fn1.setVisibility(View.VISIBLE);
        fn2.setVisibility(View.VISIBLE);
        fn3.setVisibility(View.VISIBLE);
        fn4.setVisibility(View.VISIBLE);
        btnExtend.setVisibility(View.GONE);
        btnCheckout.setVisibility(View.GONE);
        txtExtend.setVisibility(View.GONE);
        txtCheckout.setVisibility(View.GONE);
        txtEnergytype.setVisibility(View.INVISIBLE);
        txtEngineStatus.setVisibility(View.INVISIBLE);
        initKey();
        // The grace period ends at the real end date plus the grace minutes. For example, a real
        // end of 10:00 with 15 minutes gives 10:15.
        Integer gracePeriodDuration = key.getReservation().getGracePeriodDuration();
        DateTime endGracePeriod = key.getReservation().getRealData().getEndDate().plusMinutes(gracePeriodDuration);
        if (endGracePeriod.isAfterNow()) {
            long time = endGracePeriod.getMillis() - DateTime.now().getMillis();
            int gracePeriodeDurationMili = gracePeriodDuration * 60 * 1000;
            // The remaining time is capped at the full grace duration. At 10:05, time is 600000
            // ms, under the 900000 ms cap; at 09:55 it would be 1200000 ms, so it is cut to
            // 900000.
            if (time >= gracePeriodeDurationMili) {
                time = gracePeriodeDurationMili;
            }
            // Ticks every 1000 ms until the remaining time runs out.
            mTimer = new CountDownTimer(time, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Splits the remaining time into minutes and seconds. For example, 125400 ms
                    // gives 125 s, so min 2 and sec 5, each formatted with getNumberWithZeros(…,
                    // 2). These go into {1} and {2}, with the plate in {0}.
                    int sec = (int) (millisUntilFinished / 1000);

                    int min = sec / 60;
                    sec = sec % 60;
                    String text = getString(R.string.vehicle_will_lock_in);
                    txtLinkedto.setText(text.replace("{0}", key.getReservation().getVehicle().getLicensePlate()).replace("{1}", AndroidStringUtils.getNumberWithZeros(min, 2)).replace("{2}", AndroidStringUtils.getNumberWithZeros(sec, 2)));
                }

                @Override
                public void onFinish() {
                    // When the countdown ends the screen closes. finish also ends the module
                    // session.
                    finish();
                }
            };

            mTimer.start();
        } else {
            // The grace period is already over, so the screen closes at once.
            finish();
        }
    }

    /**
     * Binds the four buttons to key commands by position: the button at index i gets
     * getCommand(i). A button with no command gets a transparent image and no listeners.
     */
    private void initKey() {
        ImageButton[] functions = new ImageButton[]{fn1, fn2, fn3, fn4};
        for (int i = 0; i < functions.length; i++) {
            final ImageButton bt = functions[i];
            if (bt != null) {
                final KeyzeeVirtualKeyCommand command = key.getCommand(i);
                if (command != null) {

                    bt.setOnClickListener(new View.OnClickListener() {


                        @Override
                        public void onClick(View v) {
                            // Connection is checked at click time because the link can drop after
                            // the buttons were bound.
                            if (key != null && key.isConnected()) {

                                doCommand(command.getKeyFunction());
                            } else {
                                disconnected(true);
                            }
                        }
                    });

                    // The drawable name is built from the lowercased function name. For example,
                    // UNLOCK looks up key_cmd_unlock and key_cmd_unlock_pressed.
                    String pathImageFunction = "key_cmd_" + command.getKeyFunction().toString().toLowerCase();
                    final int image = getResources().getIdentifier(pathImageFunction, "drawable", getPackageName());
                    final int imagePressed = getResources().getIdentifier(pathImageFunction + "_pressed", "drawable", getPackageName());
                    // getIdentifier returns 0 when no such drawable exists. In that case the
                    // button keeps its current image and gets no touch listener.
                    if (image != 0) {
                        bt.setImageResource(image);
                        bt.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Any event other than ACTION_UP shows the pressed image when one
                                // exists, and ACTION_UP restores the normal one. Returning false
                                // lets the click listener still receive the tap.
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    bt.setImageResource(image);
                                } else {
                                    if (imagePressed != 0) {
                                        bt.setImageResource(imagePressed);
                                    }
                                }
                                return false;
                            }
                        });

                    }
                } else {
                    bt.setImageResource(android.R.color.transparent);
                }
            }
        }
    }

    @Override
    public void initListener() {
        super.initListener();

        if (btnCheckout != null) {
            btnCheckout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The loading state stays on while the key reports its position.
                    changeLoading(true);
                    key.getLocation(new KeyLocationListener() {
                        @Override
                        public void onLocationDone(KeyzeeGeoPoint geoPoint) {
                            changeLoading(false);
                            // The key's position is compared with the reservation's start station,
                            // using the max_error_gps resource as tolerance. Inside the tolerance,
                            // check-out continues directly. Outside it, a warning opens where OK
                            // continues and Cancel leaves the user on the controls.
                            KeyzeeStation stationFrom = key.getReservation().getStationFrom();
                            KeyzeeGeoPoint stationGeoPoint = new KeyzeeGeoPoint(stationFrom.getLatitude(), stationFrom
                                    .getLongitude());

                            if (AndroidGPSUtils.checkLocalisationGPS(stationGeoPoint, geoPoint, getResources().getInteger(R.integer.max_error_gps))) {
                                continueCheckOut();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(KeyController.this);
                                builder.setMessage(R.string.warning_location_reservation);
                                builder.setCancelable(false);
                                builder.setPositiveButton(R.string.button_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                continueCheckOut();
                                            }
                                        });
                                builder.setNegativeButton(R.string.button_cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();

                            }
                        }

                        // Dismisses any open check dialog. If the reservation requests neither
                        // fuel nor mileage, it zeroes both values and calls
                        // postCheckValidated(false, …), which opens the check-out damage dialog.
                        // Otherwise the info dialog collects the values and calls
                        // postCheckValidated itself.
                        private void continueCheckOut() {
                            DialogChecks checkPopup = (DialogChecks) getSupportFragmentManager().findFragmentByTag(FRAGMENT_CHECKIN);
                            if (checkPopup != null) {
                                checkPopup.dismiss();
                            }
                            KeyzeeReservation reservation = key.getReservation();
                            if (!reservation.isRequestFuelLevel() && !reservation.isRequestMileage()) {
                                energyLevel = 0;
                                kilometers = 0;
                                postCheckValidated(false, energyLevel, kilometers);
                            } else {
                                dismissFragments(FRAGMENT_INFO_CHECKIN);
                                DialogOptionnalKeyInfo checkin_info_popup = new DialogOptionnalKeyInfo(reservation, false);
                                checkin_info_popup.setlistener(KeyController.this);
                                checkin_info_popup.show(getSupportFragmentManager(), FRAGMENT_INFO_CHECKIN);
                            }
                        }

                        @Override
                        public void onError(StateModule state) {
                            // A location failure only clears the loading state; check-out does not
                            // start.
                            changeLoading(false);
                        }
                    });
                }
            });
        }

        if (btnExtend != null) {
            btnExtend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // isConnected is given a warning string for the offline case. The key for this
                    // reservation is fetched by id; when it is null nothing happens and no loading
                    // is shown. The latest allowed end date comes back in
                    // ReservationMaxExtendDateListenerImpl.
                    if (AndroidInternetUtils.isConnected(KeyController.this, R.string.warning_not_connected)) {
                        KeyzeeKey useKey = service.useKey(key.getReservation().getId());
                        if (useKey != null) {
                            changeLoading(true);
                            useKey.getMaximumUpdateEndDate(new ReservationMaxExtendDateListenerImpl());
                        }
                    }
                }
            });
        }
    }

    @Override
    public void finish() {
        // Ends the module session, hides the progress dialog, and cancels the countdown so onTick
        // no longer writes to views after the screen closes. Any exception from hiding the dialog
        // is ignored so super.finish is still reached.
        closeBluetooth();
        try {
            if (progressDialog.isShowing()) {
                progressDialog.hide();
            }
        } catch (Exception e) {
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.finish();
    }

    /**
     * Ends the module session of the service.
     */
    @Override
    public void closeBluetooth() {

        if (service != null) {
            service.endModuleSession();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child activity's result of 100 is passed on to this screen's caller, and this screen
        // closes too.
        if (resultCode == 100) {
            setResult(100);
            finish();
        }
    }

    @Override
    public void checkValidated(boolean isCheckIn, DialogChecks dialog, List<KeyzeeDamage> newDamages) {
        changeLoading(true);
        if (isCheckIn) {
            key.checkingIn(new KeyCheckingListenerImpl(), newDamages, true);
        } else {
            key.checkingOut(new KeyCheckingOutListenerImpl(), newDamages);
        }
    }

    @Override
    public void postCheckValidated(boolean isCheckIn, int energyLevel, int kilometers) {
        if (isCheckIn) {
            changeLoading(true);
            key.postCheckingIn(new KeyStageListenerImpl(), energyLevel, kilometers);
        } else {
            this.energyLevel = energyLevel;
            this.kilometers = kilometers;
            showCheckDialog(false);
        }
    }

    @Override
    public void checkCanceled(boolean isCheckIn) {
        if (isCheckIn) {
            setResult(RESULT_KEY_CHECKIN_CANCELED);
            disconnected(false);
        }
    }

    @Override
    public void doCommand(final KeyzeeKeyFunction function) {
        Vibrator mVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        mVibrator.vibrate(250);
        key.doCommand(KeyController.this, function);
        if (key != null) {
            if (KeyzeeKeyStage.READY.equals(key.getKeyStage())) {
                switch (function) {
                    case UNLOCK:
                        txtEngineStatus.setText(R.string.key_controller_engine_start);
                        imgStateEngine.setImageResource(R.drawable.key_connected);
                        break;
                    case LOCK:
                        txtEngineStatus.setText(R.string.key_controller_engine_stop);
                        imgStateEngine.setImageResource(R.drawable.key_disconnected);
                        break;
                }
            }
        }
    }

    /**
     * Vibrates for 100 ms only when asked, disconnects the key if one is held, and finishes in
     * every case.
     */
    private void disconnected(boolean vibration) {
        if (key != null) {
            if (vibration) {
                Vibrator mVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                mVibrator.vibrate(100);
            }
            key.disconnect();
        }
        finish();
    }


    /**
     * Receives postCheckingIn and postCheckingOut results. Valid and invalid stage changes both
     * store the returned key and re-dispatch through changeStage. An error is reported, sets
     * RESULT_KEY_ERROR and closes the screen.
     */
    private class KeyStageListenerImpl implements KeyStageListener {

        @Override
        public void onStageChange(KeyzeeKey key) {
            KeyController.this.key = key;
            changeStage();
        }

        @Override
        public void onInvalidStageChange(KeyzeeKey key) {
            KeyController.this.key = key;
            changeStage();
        }

        @Override
        public void onError(StateModule state) {
            getProcessError().processError(new State(state));
            setResult(RESULT_KEY_ERROR);
            finish();
        }
    }

    /**
     * Receives the check-in result. AsyncImage is started with the returned damages before the new
     * key is stored and the stage re-dispatched.
     */
    private class KeyCheckingListenerImpl implements KeyCheckingListener {

        @Override
        public void onChecking(KeyzeeKey key, List<KeyzeeDamage> damages) {
            new AsyncImage(null, damages, service, getApplicationContext(), null).execute();
            KeyController.this.key = key;
            changeStage();
        }

        @Override
        public void onInvalidStageChange(KeyzeeKey key) {
            KeyController.this.key = key;
            changeStage();
        }

        @Override
        public void onError(StateModule state) {
            getProcessError().processError(new State(state));
            setResult(RESULT_KEY_ERROR);
            finish();
        }
    }

    /**
     * Receives the check-out result. On success it cancels the reservation notification, clears
     * the cached one, starts AsyncImage with the damages and posts check-out with the stored
     * energyLevel and kilometers. The confirmation text differs for electric vehicles. The next
     * stage is handled by KeyStageListenerImpl.
     */
    private class KeyCheckingOutListenerImpl implements KeyCheckingListener {

        @Override
        public void onChecking(KeyzeeKey key, List<KeyzeeDamage> damages) {
            NotificationReservation.cancelNotification(getApplicationContext());
            cache.removeAppNotificationReservation();

            AlertDialog.Builder builder = new AlertDialog.Builder(KeyController.this);
            if (key.getReservation().getVehicle().getEnergy() == KeyzeeEnergyType.ELECTRIC) {
                builder.setMessage(R.string.popup_autoclose_confirm_electric);
            } else {
                builder.setMessage(R.string.popup_autoclose_confirm);
            }
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            new AsyncImage(null, damages, service, getApplicationContext(), null).execute();
            KeyController.this.key = key;
            key.postCheckingOut(new KeyStageListenerImpl(), energyLevel, kilometers);
            AlertDialog alert = builder.create();
            alert.show();
        }

        @Override
        public void onInvalidStageChange(KeyzeeKey key) {
            KeyController.this.key = key;

            changeStage();
        }

        @Override
        public void onError(StateModule state) {
            // Unlike the check-in listener, an error here only clears loading and reports the
            // error; the screen stays open.
            changeLoading(false);
            getProcessError().processError(new State(state));
        }
    }

    /**
     * Receives the latest end date the reservation can be extended to, from the extend button.
     */
    private class ReservationMaxExtendDateListenerImpl extends KeyzeeListenerImpl implements ReservationMaxExtendDateListener {


        @Override
        public void onAvailableTimeForExtend(final DateTime availableUntil) {
            changeLoading(false);
            dismissFragments(DIALOG_EXTEND);
            // Extension is offered only when availableUntil is strictly after the requested end
            // date. With a requested end of 18:00, an availableUntil of 18:00 shows the error
            // dialog, while 19:30 opens DialogExtend bounded by 19:30.
            if (availableUntil != null && availableUntil.isAfter(key.getReservation().getRequestData().getEndDate())) {


                DialogExtend dial = new DialogExtend(key.getReservation(), availableUntil, new DialogExtend.DialogExtendListener() {
                    @Override
                    public void onExtendDialog(DialogExtend dialog, DateTime newTime) {
                        if (AndroidInternetUtils.isConnected(KeyController.this, R.string.warning_not_connected)) {
                            changeLoading(true);
                            // The chosen date is sent through updateEndDate, and the answer
                            // arrives in ReservationUpdateEndDateListenerImpl.
                            key.updateEndDate(newTime, new ReservationUpdateEndDateListenerImpl());
                        }
                    }
                });
                dial.show(getSupportFragmentManager(), DIALOG_EXTEND);
            } else {
                dismissFragments(DIALOG_EXTEND_NO_TIME);
                DialogError error = new DialogError(R.string.dialog_extend_cant);
                error.show(getSupportFragmentManager(), DIALOG_EXTEND_NO_TIME);
            }
        }

        @Override
        public void onError(State state) {
            // Error code 1700 shows the same "cannot extend" dialog as having no extra time. Any
            // other error goes to the inherited KeyzeeListenerImpl handling.
            if (state != null && state.getErrorCode() == 1700) {
                dismissFragments(DIALOG_EXTEND_NO_TIME);
                DialogError error = new DialogError(R.string.dialog_extend_cant);
                error.show(getSupportFragmentManager(), DIALOG_EXTEND_NO_TIME);
            } else {
                super.onError(state);
            }
        }
    }


    /**
     * After a successful extension it shows a toast, stores the returned key and re-dispatches so
     * the views match the updated reservation. Errors use the inherited KeyzeeListenerImpl
     * handling.
     */
    private class ReservationUpdateEndDateListenerImpl extends KeyzeeListenerImpl implements ReservationUpdateEndDateListener {


        @Override
        public void OnUpdateEndDateListener(KeyzeeKey key) {
            AndroidUtils.toastBottom(getApplicationContext(), R.string.extend_complete).show();
            KeyController.this.key = key;
            changeStage();
        }
    }

}
