package be.valrania.mymove.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

/** 
 * A {@link TimePickerDialog} that forwards the selected time to its
 * OnTimeSetListener callback at most once.
 */
public class TimePickerCorrected extends TimePickerDialog 
{
    /**
     * All state is static and shared by every instance. Each new picker resets it, so only the
     * latest picker's callback can be reached.
     */
    private static boolean operationOk;
    private static OnTimeSetListener callBack;
    private static int hourOfDay=0;
    private static int minute=0;
    
    public TimePickerCorrected (Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) 
    {
        // The caller's listener is not passed to the superclass. The internal listener stores the
        // time and then goes through processDone.
        super(context, 0, new OnTimeSetListenerImpl(), hourOfDay, minute, is24HourView);
        TimePickerCorrected.hourOfDay = 0;
        TimePickerCorrected.minute = 0;
        callBack = listener;
        operationOk = false;
        init();
    }
    
    void init ()
    {
        setButton(TimePickerDialog.BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel), 
            new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Cancel clears operationOk, so no time is forwarded.
                    operationOk = false;
                }
            });
    }

    /**
     * The platform sends OK here (on API 26 and later the OK button calls this directly, whatever
     * listener was set for it), so OK sets operationOk before the time reaches processDone.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == BUTTON_POSITIVE)
            operationOk = true;
        super.onClick(dialog, which);
    }

    private static void processDone ()
    {
        // A time is forwarded only when operationOk is set and a callback remains. Clearing the
        // callback makes it fire at most once.
        if (operationOk && callBack!=null)
        {
            // The TimePicker argument is always null here.
            callBack.onTimeSet(null, hourOfDay, minute) ;
            callBack=null;
        }
            
        
    }

    /**
     * @see android.app.TimePickerDialog.OnTimeSetListener
     * Stores the selected time and forwards it through processDone
     * 
     */
	private static class OnTimeSetListenerImpl implements OnTimeSetListener 
	{

		@Override
		public void onTimeSet(TimePicker view, int secondHourOfDay,
				int secondMinute) {
				hourOfDay = secondHourOfDay;
				minute=secondMinute;
				
				processDone();
			
		}
		
	}
}
