/*
 * Shows a week-by-week availability calendar for one vehicle and lets the user pick a free slot,
 * which is returned to the caller as begin and end dates. The caller starts it with the intent
 * from init; initValue aligns the requested begin date to a Monday, widens it when needed, and
 * asks the service for a 28-day planning. When the planning arrives, initCalendar rounds the
 * queried range to whole weeks, adds buffer and padding events, orders the events and hands them
 * to CalendarWeekAdapter inside a ViewPager. The adapter reports taps back through onUnavailable,
 * which shows reservation details, and onAvailable, which ends the activity with RESULT_OK.
 */
package be.valrania.mymove.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Window;
import android.widget.TextView;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.subclass.KeyzeeActivityNoMenu;
import be.valrania.mymove.adapter.CalendarWeekAdapter;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.listener.VehiclePlanningListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehiclePlanning;
import be.valrania.mymove.sdk.service.pojo.ScheduledEvent;
import be.valrania.mymove.utils.AndroidUtils;
import be.valrania.mymove.widget.DialogScheduledEvent;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Weeks;

public class VehiclePlanning extends KeyzeeActivityNoMenu implements CalendarWeekAdapter.CalendarListener {

    public static final String KEY_VEHICLE_ID = "vehicleId";
    public static final String KEY_BUFFER = "buffer";
    public static final String KEY_BEGIN_DATE = "beginDate";
    public static final String KEY_END_DATE = "endDate";
    private static final String DIALOG_UNAVAILABLE = "dialogUnavailable";
    private ViewPager pagerWeek;
    private TextView txtVehicleLicence;
    private DateTime initialBeginDate;
    private CalendarWeekAdapter calendarWeekAdapter;
    protected ProgressDialog progressDialog;
    /**
     * Minutes blocked after each reservation; Bundle.getInt gives 0 when the extra is absent, and
     * then no buffer events are added.
     */
    private int bufferBetweenReservation;
    /**
     * Builds the intent that opens the vehicle planning.
     */
    public static Intent init(Context context, DateTime beginDate, DateTime endDate, Long vehicleId,
                              int bufferBetweenReservation) {
        return new Intent().setClass(context, VehiclePlanning.class).putExtra(KEY_VEHICLE_ID, vehicleId)
                .putExtra(KEY_BUFFER, bufferBetweenReservation).putExtra(KEY_BEGIN_DATE, beginDate).putExtra(KEY_END_DATE, endDate);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissFragments(DIALOG_UNAVAILABLE);
    }

    @Override
    public void initView() {
        super.initView();
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setMessage(getString(R.string.loading));
        }
        setContentView(R.layout.l_planning);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        txtVehicleLicence = (TextView) findViewById(R.id.planning_header_txt_vehicle_licence);
        pagerWeek = (ViewPager) findViewById(R.id.planning_pager_week);
    }

    @Override
    public void initValue() {
        super.initValue();
        Bundle bundle = getIntent().getExtras();
        // Vehicle id and both dates are required, otherwise the activity closes; the buffer extra
        // is optional.
        if (bundle != null && bundle.containsKey(KEY_VEHICLE_ID) && bundle.containsKey(KEY_BEGIN_DATE)
                && bundle.containsKey(KEY_END_DATE)) {
            bufferBetweenReservation = bundle.getInt(KEY_BUFFER);
            Long idVehicle = bundle.getLong(KEY_VEHICLE_ID);
            initialBeginDate = (DateTime) bundle.get(KEY_BEGIN_DATE);
            // withMillisOfDay(0) truncates to midnight, while initialBeginDate keeps the full time
            // for the adapter.
            DateTime beginDate = initialBeginDate.withMillisOfDay(0);
            DateTime endDate = ((DateTime) bundle.get(KEY_END_DATE)).withMillisOfDay(0);
            // set begin date to the first day of the week
            if (beginDate.getDayOfWeek() > 1) {
                beginDate = beginDate.plusDays(-(beginDate.getDayOfWeek() - 1));
            }
            // request from the previous week
            if (Math.abs(Weeks.weeksBetween(beginDate, DateTime.now()).getWeeks()) >= 1) {
                beginDate = beginDate.plusDays(-7);
            }

            // The request always spans 28 days from that Monday, whatever end date was passed in.
            endDate = beginDate.plusDays(28);
            changeLoading(true);
            service.getVehiclePlanning(beginDate, endDate, idVehicle, new VehiclePlanningListenerImpl());
        } else {
            finish();
        }
    }

    @Override
    public void initDynamiqueContent() {
        super.initDynamiqueContent();

    }

    @Override
    public void initListener() {
        super.initListener();
    }

    @Override
    public boolean accessDeniedState(State state) {
        return false;
    }

    @Override
    protected void loadingMode() {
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

    private void initCalendar(KeyzeeVehiclePlanning keyzeeVehiclePlanning) {

        Display display = getWindowManager().getDefaultDisplay();
        txtVehicleLicence.setText(keyzeeVehiclePlanning.getVehicle().getLicensePlate());

        // round query dates to whole days and weeks
        DateTime beginQueryDate = keyzeeVehiclePlanning.getBeginQueryDate().withMillisOfDay(0);
        DateTime endQueryDate = keyzeeVehiclePlanning.getEndQueryDate().withMillisOfDay(0);
        if (beginQueryDate.getDayOfWeek() > 1) {
            beginQueryDate = beginQueryDate.plusDays(-(beginQueryDate.getDayOfWeek() - 1));
        }
        // The end is pushed forward to the Sunday of its week: a Wednesday (3) gains 4 days.
        if (endQueryDate.getDayOfWeek() < 7) {
            endQueryDate = endQueryDate.plusDays(7 - endQueryDate.getDayOfWeek());
        }
        // create list of scheduled event => include buffer time
        List<ScheduledEvent> listEvent = keyzeeVehiclePlanning.getScheduledEvents();
        if (bufferBetweenReservation > 0) {
            // The size is read before appending, so only the original events are visited and the
            // buffer events added below are not.
            int size = listEvent.size();
            // add only for real reservation
            for (int i = 0; i < size; i++) {
                ScheduledEvent event = listEvent.get(i);
                if (event.getReservationId() != null) {
                    // Each reservation gets a following event with no reservation id, from its end
                    // to bufferBetweenReservation minutes later; with a buffer of 30, a
                    // reservation ending at 10:00 adds an event from 10:00 to 10:30.
                    listEvent.add(new ScheduledEvent(event.getEndDate(), event.getEndDate().plusMinutes(bufferBetweenReservation)));
                }
            }
        }

        // add begin and end
        listEvent.add(new ScheduledEvent(keyzeeVehiclePlanning.getEndQueryDate(), endQueryDate));

        // Together with the line above, this covers the rounded-week days outside the queried
        // range: here Monday up to the real query start, above the real query end up to Sunday.
        listEvent.add(new ScheduledEvent(beginQueryDate, keyzeeVehiclePlanning.getBeginQueryDate()));

        // sort => events without reservation first, reservations last
        Collections.sort(listEvent, new Comparator<ScheduledEvent>() {
            @Override
            public int compare(ScheduledEvent lhs, ScheduledEvent rhs) {
                // Events without a reservation come first and reservations last; Collections.sort
                // is stable, so the order inside each group is kept.
                return lhs.getReservationId() == null ? rhs.getReservationId() == null ? 0 : -1
                        : rhs.getReservationId() == null ? 1 : 0;
            }
        });

        calendarWeekAdapter = new CalendarWeekAdapter(getApplicationContext(), this, initialBeginDate, beginQueryDate,
                endQueryDate, listEvent, display.getWidth());
        pagerWeek.setAdapter(calendarWeekAdapter);
        pagerWeek.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int oldPosition = 0;

            @Override
            public void onPageSelected(int position) {
                // Passes the page one step beyond the newly selected one in the scroll direction:
                // moving from 2 to 3 passes 4, from 3 to 2 passes 1, and an unchanged position
                // counts as backward.
                calendarWeekAdapter.changePositionList(position + (oldPosition < position ? 1 : -1));
                oldPosition = position;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    @Override
    public void onUnavailable(ScheduledEvent scheduledEvent) {
        // Only events tied to a reservation open a dialog, so buffer and padding events are
        // ignored; any open dialog is dismissed first, so at most one is shown under this tag.
        if (scheduledEvent.getReservationId() != null) {
            dismissFragments(DIALOG_UNAVAILABLE);
            DialogScheduledEvent dialog = new DialogScheduledEvent(getApplicationContext(), scheduledEvent);
            dialog.show(getSupportFragmentManager(), DIALOG_UNAVAILABLE);
        }
    }

    @Override
    public void onAvailable(DateTime begin, DateTime end) {
        // Only the chosen begin and end go back to the caller; the vehicle id is not included.
        Intent i = new Intent().setClass(VehiclePlanning.this, VehiclePlanning.class)
                .putExtra(KEY_BEGIN_DATE, begin).putExtra(KEY_END_DATE, end);
        setResult(RESULT_OK, i);
        finish();
    }

    private class VehiclePlanningListenerImpl extends KeyzeeListenerImpl implements VehiclePlanningListener {

        @Override
        public void onProcessDone() {

        }

        @Override
        public void onVehiclePlanning(KeyzeeVehiclePlanning keyzeeVehiclePlanning) {
            changeLoading(false);
            initCalendar(keyzeeVehiclePlanning);
            AndroidUtils.toastBottom(getApplicationContext(), R.string.vehicle_planning_alert_click).show();
        }

        @Override
        public void onError(State state) {
            // After the base error handling, loading is stopped and the screen closed, since there
            // is no planning to show.
            super.onError(state);
            changeLoading(false);
            finish();
        }
    }

}
