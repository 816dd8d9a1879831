/*
 * Lets the user push back the end of one reservation, up to a maximum end time passed in with the
 * intent. initValue resolves the reservation's key from the booking id, and initDynamiqueContent
 * fills in the current dates and vehicle; the new end starts at the current end, or at now if that
 * has passed. Touching the date area opens a time picker whose hours and minutes are added to the
 * selected end. The extend button is enabled only while that end is before the maximum; it sends
 * the update, and on success the listener closes the screen with RESULT_RESERVATION_EXTENTED.
 */
package be.valrania.mymove.activity;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.subclass.KeyzeeActivity;
import be.valrania.mymove.sdk.service.impl.KeyzeeKey;
import be.valrania.mymove.sdk.service.listener.ReservationUpdateEndDateListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservationData;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicle;
import be.valrania.mymove.utils.AndroidDateUtils;
import be.valrania.mymove.utils.AndroidInternetUtils;
import be.valrania.mymove.utils.AndroidUtils;
import be.valrania.mymove.utils.CacheLoader;
import be.valrania.mymove.widget.DialogVehicle;

import org.joda.time.DateTime;

public class ExtendBooking extends KeyzeeActivity {

	/**
	 * Success callback of the end-date update: it shows a completion toast, sets the extended
	 * result for the caller and finishes.
	 */
	private class ReservationUpdateEndDateListenerImpl extends KeyzeeListenerImpl implements ReservationUpdateEndDateListener {

		

		@Override
		public void OnUpdateEndDateListener(KeyzeeKey key) {
			AndroidUtils
					.toastBottom(getApplicationContext(), R.string.extend_complete).show();
			setResult(RESULT_RESERVATION_EXTENTED);
			finish();
			
		}
	}

	protected static final String SEPARATOR_TIME = ":";
	protected static final String SEPARATOR_DATE = "/";
	public static final String BOOKING_KEY = "booking_key";
	public static final String MAX_TIME_KEY = "max_time_key";
	/**
	 * Exclusive upper bound for the new end; setSelectedDate disables extending at or after it.
	 */
	private DateTime maxAvailableTime;
	private KeyzeeKey key;
	private Button infoButton;
	private ImageView carImage;
	private LinearLayout newDateContainer;
	private TextView newEnd;
	private TextView maxTime;
	private TextView carName;
	private TextView from;
	private TextView to;
	private View btnExtend;
	/**
	 * The proposed new end. Each picker confirmation adds to it, so successive picks accumulate.
	 */
	private DateTime selectedNewDate;

	/**
	 * Builds the intent that initValue reads. The reservation id goes under BOOKING_KEY and the
	 * maximum end under MAX_TIME_KEY, which is read back as a Serializable.
	 */
	public static Intent createIntent(final Context ctx,
			final Long idReservation, final DateTime maxTime) {
		final Intent i = new Intent(ctx, ExtendBooking.class);
		i.putExtra(BOOKING_KEY, idReservation);
		i.putExtra(MAX_TIME_KEY, maxTime);
		return i;
	}

	@Override
	public void initView() {
		super.initView();
		setContentView(R.layout.l_extend_booking);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		this.btnExtend = findViewById(R.id.btnExtend);
		this.from = (TextView) findViewById(R.id.from_textview);
		this.to = (TextView) findViewById(R.id.to_textview);
		this.newEnd = (TextView) findViewById(R.id.new_end_date);
		this.maxTime = (TextView) findViewById(R.id.max_time);
		this.newDateContainer = (LinearLayout) findViewById(R.id.new_date_container);
		this.infoButton = (Button) findViewById(R.id.button_info_preview);
		this.carImage = (ImageView) findViewById(R.id.car_image_view);
		this.carName = (TextView) findViewById(R.id.car_name_text_view);
	}

	@Override
	public void initListener() {
		super.initListener();

		newDateContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Only the initial press opens a dialog, so one touch gesture does not open
				// several; returning true consumes that press.
				if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
					final TimePickerDialog timepicker = new TimePickerDialog(ExtendBooking.this,
							new TimePickerDialog.OnTimeSetListener() {

								@Override
								public void onTimeSet(final TimePicker view,
										final int hourOfDay, final int minute) {
									// The picked time is treated as a duration added to the
									// current selection, not as a clock time: with an end of 18:00
									// and a pick of 1:30, the new end becomes 19:30. The dialog
									// opens at 0:15 in 24-hour mode.
									if (view.isShown()) {
										setSelectedDate(selectedNewDate
												.plusHours(hourOfDay)
												.plusMinutes(minute));

									}
								}
							}, 0, 15, true);
					timepicker.setTitle(getString(R.string.key_controller_extend));
					timepicker.show();
					return true;
				}
				return false;
			}

			

		});

		btnExtend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Nothing is sent while offline. Otherwise the loading state is shown before the
				// listener-based update, and the listener finishes the screen when the update
				// succeeds.
				if (AndroidInternetUtils.isConnected(ExtendBooking.this)) {
					changeLoading(true);
					key.updateEndDate(
							selectedNewDate,
							new ReservationUpdateEndDateListenerImpl());
				}
			}
		});
		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final DialogVehicle dialog = new DialogVehicle(ExtendBooking.this,
						key.getReservation().getVehicle());
				dialog.show();
			}
		});

	}

	private void setSelectedDate(final DateTime selecTime) {
		selectedNewDate = selecTime;
		newEnd.setText(AndroidDateUtils.formatKeyMediumDate(selectedNewDate));
		// The end must be strictly before the maximum: a value equal to or later than it disables
		// the button, and an earlier one re-enables it. For example, with a maximum of 20:00, a
		// selection of exactly 20:00 is refused.
		if (selectedNewDate.isAfter(maxAvailableTime)
				|| selectedNewDate.isEqual(maxAvailableTime)) {
			btnExtend.setEnabled(false);
		} else {
			btnExtend.setEnabled(true);
		}

	}

	@Override
	public void initValue() {
		// Without BOOKING_KEY, key and maxAvailableTime stay null, and
		// initDynamiqueContent reads both.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey(BOOKING_KEY)) {
			key = getService().useKey(
					getIntent().getExtras().getLong(BOOKING_KEY));
			maxAvailableTime = (DateTime) getIntent().getExtras().getSerializable(MAX_TIME_KEY);
		}

	}

	@Override
	public void initDynamiqueContent() {
		super.initDynamiqueContent();
		// Reads the reservation held by the key that initValue resolved, so this step depends on
		// initValue having set key.
		final KeyzeeReservation reservation = key.getReservation();
		final KeyzeeReservationData requestData = reservation.getRequestData();
		final DateTime endDate = requestData.getEndDate();
		final KeyzeeVehicle vehicle = reservation.getVehicle();

		from.setText(getString(R.string.bookingcar_preview_from) + " "
				+ AndroidDateUtils.formatKeyMediumDate(requestData.getStartDate()));
		to.setText(getString(R.string.bookingcar_preview_to) + " "
				+ AndroidDateUtils.formatKeyMediumDate(endDate));
		carName.setText(vehicle.getModel() + " (" + vehicle.getLicensePlate()
				+ ")");
		maxTime.setText(AndroidDateUtils.formatKeyMediumDate(maxAvailableTime));
		selectedNewDate = endDate;

		// An end already in the past is replaced by the current time, so any extension is measured
		// from the present.
		if (selectedNewDate.isBeforeNow()) {
			selectedNewDate = DateTime.now();
		}
		newEnd.setText(AndroidDateUtils.formatKeyMediumDate(selectedNewDate));

		final String urlImage = vehicle.getPicture();
		// The vehicle picture is looked up in the image cache by its URL only; no background load
		// is started here.
		carImage.setImageBitmap(CacheLoader.getImagesStore(
				getApplicationContext(), urlImage));

	}

	

	@Override
	protected void loadingMode() {
		// progressDialog comes from the base class and is shown only if it is not already visible,
		// so entering loading mode repeatedly does not stack dialogs.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}

	}

	@Override
	protected void loadingCompleteMode() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 50 from a started activity also closes this screen.
		if(resultCode == 50){
			finish();
		}
	}

}
