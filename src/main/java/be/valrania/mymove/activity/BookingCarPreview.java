/*
 * Shows one reservation, picked by an id in the launching intent, and offers the actions its
 * status allows: edit, cancel, extend or remote check-out. initValue loads the reservation from
 * the shared service and closes the screen when the id or the reservation is missing. initWidget
 * binds the buttons, initListener wires them, and initDynamiqueContent shows or hides them from
 * the status. Each action gets a key from service.useKey and finishes in one of the inner listener
 * classes or in a child activity whose result onActivityResult routes.
 */
package be.valrania.mymove.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.subclass.KeyzeeActivity;
import be.valrania.mymove.components.ElementReservation;
import be.valrania.mymove.receiver.notif.NotificationReservation;
import be.valrania.mymove.sdk.enums.KeyzeeReservationStatus;
import be.valrania.mymove.sdk.enums.KeyzeeRole;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.impl.KeyzeeKey;
import be.valrania.mymove.sdk.service.listener.CancelReservationListener;
import be.valrania.mymove.sdk.service.listener.ReservationMaxExtendDateListener;
import be.valrania.mymove.sdk.service.listener.ReservationRestitutionListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.utils.AndroidInternetUtils;
import be.valrania.mymove.widget.DialogError;
import be.valrania.mymove.widget.DialogOfflineCheck;
import be.valrania.mymove.widget.DialogVehicle;

import org.joda.time.DateTime;

public class BookingCarPreview extends KeyzeeActivity {
	/**
	 * Callers must put the reservation id under this key as a long; getLong reads it back.
	 */
	public final static String KEY_ID_RESERVATION = "booking_id";
	private long idReservation;
	private KeyzeeReservation reservation;
	private View btnEdit, btnDelete, btnExtend, btnCheckout;
	private ElementReservation elementReservation;

	private static final String DIALOG_EXTEND_NO_TIME = "dialog_extend_no_time";
	private static final String DIALOG_OFFLINE_CHECK_OUT = "dialog_offline_check_out";

	@Override
	protected void onPause() {
		super.onPause();
		// Drops any extend-refusal or check-out dialog still showing under these tags, the same
		// tags used when they are shown.
		dismissFragments(DIALOG_EXTEND_NO_TIME, DIALOG_OFFLINE_CHECK_OUT);
	}

	@Override
	public void initView() {
		super.initView();
		setContentView(R.layout.l_reservation_action);
	}

	@Override
	public void initValue() {
		super.initValue();
		service.pushReservations(null);
		Bundle extras = getIntent().getExtras();
		// A missing extras bundle, a missing id and an id the service does not know all end the
		// screen the same way, through finish().
		if (extras != null && extras.containsKey(KEY_ID_RESERVATION)) {
			idReservation = extras.getLong(KEY_ID_RESERVATION);
			reservation = service.getReservation(idReservation);
			if (reservation == null) {
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	public void initWidget() {
		super.initWidget();
		btnEdit = findViewById(R.id.reservation_action_btn_edit);
		btnDelete = findViewById(R.id.reservation_action_btn_delete);
		btnExtend = findViewById(R.id.reservation_action_btn_extend);
		btnCheckout = findViewById(R.id.reservation_action_btn_restitution);
		// Wraps the first child of the content root, which is the root of the l_reservation_action
		// layout set in initView.
		elementReservation = new ElementReservation(((ViewGroup)findViewById(android.R.id.content)).getChildAt(0));
	}

	@Override
	public void initListener() {
		super.initListener();
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The edit screen opens only when isConnected returns true; the string resource is
				// handed over for the not-connected case.
				if (AndroidInternetUtils.isConnected(getApplicationContext(),
						R.string.booking_modify_not_connected)) {
					Intent intent = new Intent(BookingCarPreview.this,
							BookingCar.class);
					intent.putExtra(BookingCar.BOOKING_KEY,
							reservation.getId());
					// The edit screen's result comes back to onActivityResult under
					// BOOKING_CAR_ACTIVITY_RESULT.
					startActivityForResult(intent, BOOKING_CAR_ACTIVITY_RESULT);
				}
			}
		});

		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AndroidInternetUtils.isConnected(getApplicationContext(),
						R.string.booking_modify_not_connected)) {
					showConfirmationPopup();
				}
			}
		});

		elementReservation.getElementVehicle().getBtnInfoCar().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogVehicle dialog = new DialogVehicle(BookingCarPreview.this, reservation.getVehicle());
				dialog.show();
			}
		});

		btnExtend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AndroidInternetUtils.isConnected(
						BookingCarPreview.this, R.string.warning_not_connected)) {
					// When useKey returns null nothing happens and no loading state starts;
					// otherwise loading is switched on before the asynchronous request, and the
					// listener takes over from there.
					KeyzeeKey key = service.useKey(idReservation);
					if (key != null) {
						changeLoading(true);
						key.getMaximumUpdateEndDate(new ReservationMaxExtendDateListenerImpl());
					}
				}
			}
		});
		btnCheckout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AndroidInternetUtils.isConnected(
						BookingCarPreview.this, R.string.warning_not_connected)) {
					service.pushReservations(null);
					// Any earlier check-out dialog under the same tag is removed first, so
					// repeated taps leave only one showing.
					dismissFragments(DIALOG_OFFLINE_CHECK_OUT);
					DialogOfflineCheck dial = new DialogOfflineCheck(new DialogOfflineCheck.DialogOfflineCheckListener() {
						@Override
						public void onValidate() {
							// Connectivity is checked again on confirmation, because the network
							// can drop while the dialog is open.
							if (AndroidInternetUtils.isConnected(
									BookingCarPreview.this, R.string.warning_not_connected)) {
								KeyzeeKey key = service.useKey(idReservation);
								if (key != null) {
									changeLoading(true);
									key.remoteRestitution(new ReservationRestitutionListenerImpl());
								}
							}
						}

						@Override
						public void onCancel() {

						}
					} );
					dial.show(getSupportFragmentManager(), DIALOG_OFFLINE_CHECK_OUT);
				}
			}
		});
	}
	
	@Override
	public void initDynamiqueContent() {
		super.initDynamiqueContent();
		// Button visibility follows the status. For example, a CREATED reservation shows only
		// delete to a DRIVER and only edit to any other role, while a READY one shows only delete.
		// Any status not listed here falls to default, which shows check-out and extend.
		switch (reservation.getStatus()) {
		case CREATED:
			if (KeyzeeRole.DRIVER.equals(lastUser.getRole())) {
				btnEdit.setVisibility(View.GONE);
				btnDelete.setVisibility(View.VISIBLE);
			} else {
				btnEdit.setVisibility(View.VISIBLE);
				btnDelete.setVisibility(View.GONE);
			}
			btnExtend.setVisibility(View.GONE);
			btnCheckout.setVisibility(View.GONE);
			break;
		case READY:
			btnDelete.setVisibility(View.VISIBLE);
			btnEdit.setVisibility(View.GONE);
			btnExtend.setVisibility(View.GONE);
			btnCheckout.setVisibility(View.GONE);
			break;
		case GRACE_PERIOD:
		case FINISHED:
		case PAST:
			btnDelete.setVisibility(View.GONE);
			btnEdit.setVisibility(View.GONE);
			btnExtend.setVisibility(View.GONE);
			btnCheckout.setVisibility(View.GONE);
			break;
		default:
			btnEdit.setVisibility(View.GONE);
			btnDelete.setVisibility(View.GONE);
			btnCheckout.setVisibility(View.VISIBLE);
			btnExtend.setVisibility(View.VISIBLE);
			break;
		}
		// The reservation details are filled after the buttons, from the same reservation object.
		elementReservation.setData(getApplicationContext(), reservation);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Two request codes are handled here: BOOKING_CAR_ACTIVITY_RESULT from edit and 402 from
		// extend. A canceled child leaves this screen as it is. RESULT_RESERVATION_INVALID_STATE
		// after edit, or RESULT_RESERVATION_EXTENTED after extend, reruns init() to reload. Any
		// other result code is passed to this screen's caller, and the screen closes.
		switch (requestCode) {
		case BOOKING_CAR_ACTIVITY_RESULT:
			switch (resultCode) {
				case RESULT_CANCELED:

					break;
				case RESULT_RESERVATION_INVALID_STATE:
					init();
					break;
				default:
					setResult(resultCode);
					finish();
					break;
			}
			break;
		// 402 must match the request code used in onAvailableTimeForExtend.
		case 402:
			switch (resultCode) {
				case RESULT_CANCELED:

					break;
				case RESULT_RESERVATION_EXTENTED:
					init();
					break;
				default:
					setResult(resultCode);
					finish();
					break;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void showConfirmationPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.bookingcar_delete_booking));
		// With cancelling turned off, the user can only leave the dialog through its two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The same key pattern as extend: no key means no request and no loading
						// state.
						KeyzeeKey key = service.useKey(idReservation);
						if (key != null) {
							changeLoading(true);
							key.cancel(new CancelReservationsListenerImpl());
						}
					}
				});
		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	//////////////////////////////////////
	//
	//			PRIVATE CLASS
	//
	//////////////////////////////////////
	private class CancelReservationsListenerImpl extends KeyzeeListenerImpl
			implements CancelReservationListener {
		@Override
		public void onCancelReservation() {
			// The caller learns of the cancellation through RESULT_RESERVATION_CANCELED.
			setResult(RESULT_RESERVATION_CANCELED);
			finish();
		}
	}

	private class ReservationMaxExtendDateListenerImpl extends KeyzeeListenerImpl
			implements ReservationMaxExtendDateListener {

		@Override
		public void onAvailableTimeForExtend(DateTime availableUntil) {
			// The reservation id and the latest allowed end date go to the extend screen, whose
			// result comes back under request code 402.
			final Intent i = ExtendBooking.createIntent(BookingCarPreview.this, idReservation, availableUntil);
			startActivityForResult(i, 402);
		}

		@Override
		public void onError(State state) {
			// Only error code 1700 gets the dedicated dialog, replacing any earlier one under the
			// same tag. Any other code, and a null state, go to the base listener's handling.
			if (state != null && state.getErrorCode() == 1700) {
				// Extension not possible
				dismissFragments(DIALOG_EXTEND_NO_TIME);
				DialogError error = new DialogError(R.string.dialog_extend_cant);
				error.show(getSupportFragmentManager(), DIALOG_EXTEND_NO_TIME);
			} else {
				super.onError(state);
			}
		}
	}

	private class ReservationRestitutionListenerImpl extends KeyzeeListenerImpl implements ReservationRestitutionListener {

		@Override
		public void onRestitutionDone() {
			// The reservation notification and its cached copy are cleared before the screen
			// returns result code 4002 to its caller.
			NotificationReservation.cancelNotification(getApplicationContext());
			cache.removeAppNotificationReservation();
			setResult(4002);
			finish();
		}
	}
}
