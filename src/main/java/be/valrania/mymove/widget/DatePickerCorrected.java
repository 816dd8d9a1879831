package be.valrania.mymove.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

/**
 * Delivers the chosen date to the caller's listener only when the dialog is closed with OK.
 * Cancel, back, or touching outside never reach the caller.
 */
public class DatePickerCorrected extends DatePickerDialog {

	/**
	 * These are static because the listener handed to super is built before this instance exists,
	 * so it can only write shared state. Every open instance shares these fields.
	 */
	private static OnDateSetListener callBack;
	private static int year;
	private static int monthOfYear;
	private static int dayOfMonth;
	private static boolean operationOk;

	/**
	 * We need a special OnDateListener to keep a reference of the selected values
	 *
	 * @param context Context for format
	 * @param callBack listener
	 * @param year Current year
	 * @param monthOfYear Current month
	 * @param dayOfMonth Current day
	 *
	 */
	public DatePickerCorrected(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		// Theme 0 selects the default dialog theme. The caller's listener is not handed to the
		// platform; it is called from processDone instead.
		super(context, 0, new OnDateSetListenerImpl(), year, monthOfYear, dayOfMonth);

		DatePickerCorrected.callBack = callBack;
		DatePickerCorrected.year = year;
		DatePickerCorrected.monthOfYear = monthOfYear;
		DatePickerCorrected.dayOfMonth = dayOfMonth;
		// Every new dialog starts unconfirmed until the positive button is pressed.
		DatePickerCorrected.operationOk = false;

		init();
	}

	void init() {
		this.setButton(BUTTON_POSITIVE, getContext().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				operationOk = true;
				// The platform's own OK handling reads the picker and calls the date-set listener.
				DatePickerCorrected.this.onClick(dialog, which);
			}
		});
		this.setButton(BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				operationOk = false;
			}
		});

		this.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				processDone();
			}
		});
	}

	/**
	 * Runs on both date-set and dismiss. Clearing callBack makes sure the caller is notified at
	 * most once per construction. The DatePicker argument passed on is always null.
	 */
	private static void processDone() {
		if (operationOk && callBack != null) {
			callBack.onDateSet(null, year, monthOfYear, dayOfMonth);
			callBack = null;
		}
	}


	private static class OnDateSetListenerImpl implements OnDateSetListener {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {	
			DatePickerCorrected.year = year;
			DatePickerCorrected.monthOfYear = monthOfYear;
			DatePickerCorrected.dayOfMonth = dayOfMonth;

			processDone();
		}		
	}
}
