/*
 * Shows the begin and end dates of a ScheduledEvent in a title-less dialog, each formatted by
 * AndroidDateUtils.formatKeyMediumDate.
 */
package be.valrania.mymove.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.valrania.mymove.R;
import be.valrania.mymove.sdk.service.pojo.ScheduledEvent;
import be.valrania.mymove.utils.AndroidDateUtils;

import org.joda.time.DateTime;

/**
 * dialog for scheduled event description
 *
 */
@SuppressLint("ValidFragment")
public class DialogScheduledEvent extends DialogFragment {

    /**
     * After re-creation this holds a new event that carries only what the two-date ScheduledEvent
     * constructor sets.
     */
    private  ScheduledEvent event;

    public DialogScheduledEvent() {
    }

    /**
     * The event is held in a field; its begin and end dates, all that onCreateView reads, are
     * saved with the dialog's state and read back when the system re-creates it.
     */
    public DialogScheduledEvent(Context context,ScheduledEvent event) {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        this.event = event;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no saved state on first creation, so the event passed to the constructor stays.
        if (savedInstanceState != null) {
            // Rebuilds the event from the two saved dates, which is all that onCreateView reads.
            event = new ScheduledEvent((DateTime) savedInstanceState.getSerializable("beginDate"),
                    (DateTime) savedInstanceState.getSerializable("endDate"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The event must be set here. A dialog built with the no-arg constructor and no saved
        // state has none.
        outState.putSerializable("beginDate", event.getBeginDate());
        outState.putSerializable("endDate", event.getEndDate());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_planning_event, container, false);
        TextView tv  = (TextView)v.findViewById(R.id.dialog_planning_event_txt_from);

        tv.setText(AndroidDateUtils.formatKeyMediumDate(event.getBeginDate()));
        // The same TextView variable is reused for the end date.
        tv  = (TextView)v.findViewById(R.id.dialog_planning_event_txt_to);
        tv.setText(AndroidDateUtils.formatKeyMediumDate(event.getEndDate()));



        return v;
    }
}
