/*
 * Collects an optional fuel level and mileage when a reservation is checked in or out, and passes
 * them to a CheckListener. The reservation decides which panels appear: the fuel gauge only when
 * it requests a fuel level, and the kilometer field only when it requests mileage. The open-doors
 * button appears only for check-in. The seek bar updates percentFuel through setPercentFuel, and
 * validating sends isCheckIn, percentFuel and the parsed kilometers to the listener. Reservation
 * and mode survive re-creation through the saved state, but the listener does not, so setlistener
 * must be called before any button or cancel is used.
 */
package be.valrania.mymove.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.KeyController;
import be.valrania.mymove.activity.subclass.KeyzeeActivity;
import be.valrania.mymove.listener.CheckListener;
import be.valrania.mymove.sdk.enums.KeyzeeEnergyType;
import be.valrania.mymove.sdk.enums.KeyzeeKeyFunction;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;

import java.math.BigDecimal;

/**
 * dialog for optionnal field retrieval (kilometer /fuel %) on check in / out
 * 
 */
@SuppressLint("ValidFragment")
public class DialogOptionnalKeyInfo extends DialogFragment {

	private KeyzeeActivity mActivity;
	private KeyzeeReservation mSelectedReservation;
	private CheckListener mDismissListener;
	private TextView energyLabel;
	/**
	 * Holds the last value from setPercentFuel. It is 0 until the gauge moves, and stays 0 when no
	 * fuel panel is shown.
	 */
	private int percentFuel;
	private EditText kilometers;
	private SeekBar seekBar;
	private boolean isCheckIn;

	public DialogOptionnalKeyInfo() {
	}

	/**
	 * The reservation and mode are set here. After the no-arg constructor (the system re-creating
	 * the dialog) they come back from the saved state in onCreate.
	 */
	public DialogOptionnalKeyInfo(KeyzeeReservation res, boolean ischeckin) {
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		this.mSelectedReservation = res;
		this.isCheckIn = ischeckin;
		percentFuel = 0;
	}

	public void setlistener(KeyController listener) {
		this.mDismissListener = listener;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The host must be a KeyzeeActivity, or this cast throws ClassCastException. The activity
		// supplies the assets used for the font.
		mActivity = (KeyzeeActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// There is no saved state on first creation, so the values from the constructor are kept.
		if (savedInstanceState != null) {
			mSelectedReservation = (KeyzeeReservation) savedInstanceState.getSerializable("reservation");
			isCheckIn = savedInstanceState.getBoolean("isCheckIn");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_opt_info, container, false);

		Typeface myTypeface = Typeface.createFromAsset(mActivity.getAssets(),
				"fonts/DINPro-Medium.otf");
		Button validate = (Button) v.findViewById(R.id.check_btn_validate);
		validate.setTypeface(myTypeface);
		validate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The kilometers are read before the dialog is dismissed. An empty field gives
				// 0 km. Text outside int range keeps the dialog open, so the user can correct it.
				Editable text = kilometers.getText();
				int value;
				try {
					value = (text.length() == 0 ? 0 : Integer.valueOf(text
							.toString()));
				} catch (NumberFormatException e) {
					return;
				}
				// The dialog closes before the values reach the listener. If the fuel panel is
				// hidden, percentFuel is still 0.
				dismiss();
				mDismissListener.postCheckValidated(isCheckIn, percentFuel,
						value);
			}
		});

		final Button openDoors = (Button) v.findViewById(R.id.check_open_doors);
		if (isCheckIn)
			openDoors.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Sends the unlock command and leaves the dialog open, so validating is still
					// possible afterwards.
					mDismissListener.doCommand(KeyzeeKeyFunction.UNLOCK);

				}
			});
		else
			openDoors.setVisibility(View.GONE);

		LinearLayout panelFuel = (LinearLayout) v
				.findViewById(R.id.opt_info_panel_fuel);
		// Looked up before the fuel branch, because setPercentFuel writes to it.
		energyLabel = (TextView) v.findViewById(R.id.opt_info_fuel_percent);
		if (mSelectedReservation.isRequestFuelLevel()) {
			TextView tv = (TextView) v.findViewById(R.id.opt_info_energy_type);
			switch (mSelectedReservation.getVehicle().getEnergy()) {
			case DIESEL:
				tv.setText(R.string.check_reservation_diesel);
				break;
			case ELECTRIC:
				tv.setText(R.string.check_reservation_electric);
				break;
			case GASOLINE:
				tv.setText(R.string.check_reservation_gasoline);
				break;
			case HYBRID:
				tv.setText(R.string.check_reservation_hybrid);
				break;
			case CNG:
				tv.setText(R.string.check_reservation_cng);
				break;
			// Any energy type not listed above falls back to the hybrid text.
			default:
				tv.setText(R.string.check_reservation_hybrid);

			}
			seekBar = (SeekBar) v.findViewById(R.id.opt_info_fuel_seek);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekbar, int progress,
						boolean fromUser) {
					setPercentFuel(progress);

				}
			});
			// The number of gauge steps is 100 / type / 100, truncated. Type 0.125 gives 100 /
			// 0.125 = 800, then 8 steps. Type 0.01 gives 100 steps, one per percent.
			double maxSteps = 100 / mSelectedReservation.getFuelLevelDisplayType()
					/ 100;
			seekBar.setMax((int) maxSteps);
			// Runs after setMax, so the first label shows 0 against the real maximum, e.g. "0/8",
			// and not against the seek bar's default maximum.
			setPercentFuel(0);
		} else {
			panelFuel.setVisibility(View.GONE);
		}
		kilometers = (EditText) v.findViewById(R.id.opt_info_km_value);

		// The kilometer field is still read on validate when its panel is hidden, and an empty
		// field sends 0 km.
		if (!mSelectedReservation.isRequestMileage())
			v.findViewById(R.id.opt_info_km_panel).setVisibility(View.GONE);

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the reservation and the mode are saved, and onCreate reads them back under the same
		// keys.
		outState.putSerializable("reservation", mSelectedReservation);
		outState.putBoolean("isCheckIn", isCheckIn);
		if (outState.isEmpty())
			outState.putBoolean("bug:fix", true);
	}

	/**
	 * update the FuelLevel from the gauge value
	 * 
	 * @param progress
	 */
	public void setPercentFuel(int progress) {
		// The percentage is progress × display type × 100, truncated. For example, progress 3 with
		// type 0.125 gives 37. At max progress it stays at most 100. It is worked out in decimals,
		// so that progress 29 with type 0.01 gives 29, not 28.
		percentFuel = BigDecimal.valueOf(mSelectedReservation.getFuelLevelDisplayType())
				.multiply(BigDecimal.valueOf(progress * 100)).intValue();
		// The comparison is exact, so only a type of 0.01 shows a percentage such as "37%". Any
		// other type shows steps such as "3/8", read from the seek bar, which is set only when the
		// fuel panel is shown.
		if (mSelectedReservation.getFuelLevelDisplayType() == 0.01d) {
			energyLabel.setText(percentFuel + "%");
		} else
			energyLabel.setText(progress + "/" + seekBar.getMax());

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The listener learns of the cancel, with the mode, before the fragment's own cancel
		// handling runs.
		mDismissListener.checkCanceled(isCheckIn);
		super.onCancel(dialog);
	}
}
