/*
 * Lets the user push back a reservation's end time, up to a maximum, and hands the chosen end to a
 * DialogExtendListener. The view shows the minutes left, the maximum, and the current candidate
 * end. Tapping the new-date row opens a time picker whose hours and minutes are added to the
 * candidate, which is capped at the maximum. The extend button is enabled only when the candidate
 * is later than the starting value, and pressing it calls the listener and closes the dialog.
 */
package be.valrania.mymove.widget;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import be.valrania.mymove.R;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.utils.AndroidDateUtils;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

@SuppressLint("ValidFragment")
public class DialogExtend extends DialogFragment {

   /**
    * Baseline end used to enable the extend button; it is captured in onCreateView.
    */
   DateTime dateInitial;
   KeyzeeReservation reservation;
   DateTime maxTimeAvailable;
   /**
    * Candidate new end; it starts at the reservation's end and only grows through the picker.
    */
   DateTime dateToShow;
   DialogExtendListener listener;
    public DialogExtend() {

    }

    public DialogExtend(KeyzeeReservation reservation, DateTime maxTimeAvailable, DialogExtendListener listener) {
        super();
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        this.reservation=reservation;
        this.maxTimeAvailable = maxTimeAvailable;
        // The reservation must carry request data with an end date, or this throws.
        this.dateToShow=reservation.getRequestData().getEndDate();
        this.listener=listener;
    }

    /**
     * Re-created by the system (no-arg constructor), the dialog has no listener to give the new
     * end to, so it closes; the user asks for the extension again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null)
            dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A closing re-created dialog has no reservation to show.
        if (listener == null)
            return null;
        View v = inflater.inflate(R.layout.dialog_extend, container, false);
        // Whole minutes from now to the current end; for example, an end 20 minutes away gives 20.
        // A past end gives zero or less, and the candidate then restarts from now.
        int minuteLeftValid=Minutes.minutesBetween(DateTime.now(), dateToShow).getMinutes();
        if (minuteLeftValid <=0)
        	dateToShow=DateTime.now();
        // Taken after the reset above, so the baseline is never in the past.
        dateInitial=dateToShow;
        TextView validity = (TextView) v.findViewById(R.id.key_validity);
        validity.setText(getString(R.string.extend_key_validity).replace("{1}", String.valueOf(minuteLeftValid)));


        TextView maxDate = (TextView) v.findViewById(R.id.max_time_extend);
        maxDate.setText(AndroidDateUtils.formatKeyMediumDate(this.maxTimeAvailable));

        final TextView newDate = (TextView) v.findViewById(R.id.new_date_text);
        newDate.setText(AndroidDateUtils.formatKeyMediumDate(dateToShow));

        final Button extend=(Button) v.findViewById(R.id.button_extend);
        extend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// listener is set only by the three-argument constructor; after the no-arg one the
				// dialog closes before it is shown.
				listener.onExtendDialog(DialogExtend.this, dateToShow);
				dismiss();
			}
		});
        // Starts disabled, because the candidate equals the baseline until the picker moves it.
        extend.setEnabled(dateInitial.isBefore(dateToShow));

        LinearLayout newDateLayout = (LinearLayout) v.findViewById(R.id.layout_new_date);
        newDateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               
                // The picked time is a duration, not a clock time, and it adds to the current
                // candidate. For example, with an end of 14:00, picking 1:30 gives 15:30, and
                // picking 0:15 next gives 15:45. The picker opens at 0:15 in 24-hour mode.
                TimePickerDialog timepicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Only acts while the picker's view is shown, so a callback that arrives
                        // after it is gone adds no time.
                        if (view.isShown()) {
                        	dateToShow=dateToShow.plusHours(hourOfDay).plusMinutes(minute);
                            // With a maximum of 16:00, a candidate of 16:30 becomes exactly 16:00.
                            if (dateToShow.isAfter(maxTimeAvailable))
                            	dateToShow=maxTimeAvailable;
                            newDate.setText(AndroidDateUtils.formatKeyMediumDate(dateToShow));
                            extend.setEnabled(dateInitial.isBefore(dateToShow));
                        }
                    }
                },
                        0,
                        15,
                        true);
                timepicker.setTitle(getString(R.string.key_controller_extend));
                timepicker.show();
            }
        });

        return v;
    }
    
    /**
     * Receives the dialog and the chosen new end when the user confirms.
     */
    public interface DialogExtendListener {
    	
    	public void onExtendDialog(DialogExtend extend, DateTime dateToShow);
    }

}
