/*
 * Runs the screen for making a new car booking or changing or cancelling an existing one: it works
 * out a start and end time, lets the user pick a station and then a vehicle in a swipeable pager,
 * and sends the create, update or cancel request. Setup comes from the base class hooks initValue,
 * initWidget, initDynamiqueContent and initListener, which share the fields currentReservation,
 * userVehicles, assignations, beginDate and endDate. The vehicle list is taken from the cache when
 * it is still fresh; otherwise it is fetched, its images are loaded, and only then does station
 * and vehicle selection go on. Server answers arrive in inner listener classes, which set an
 * activity result and close the screen, or show error and alternative dialogs.
 */
package be.valrania.mymove.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.subclass.KeyzeeActivity;
import be.valrania.mymove.adapter.ImageVehicleAdapter;
import be.valrania.mymove.adapter.ImageVehicleAdapterListener;
import be.valrania.mymove.adapter.StationAdapter;
import be.valrania.mymove.listener.AsyncImageListener;
import be.valrania.mymove.listener.OnMadeAnotherChoice;
import be.valrania.mymove.listener.OnStationDialogDismissed;
import be.valrania.mymove.loader.AsyncImage;
import be.valrania.mymove.pojo.AppUserVehicles;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.impl.KeyzeeKey;
import be.valrania.mymove.sdk.service.listener.CancelReservationListener;
import be.valrania.mymove.sdk.service.listener.CreateReservationListener;
import be.valrania.mymove.sdk.service.listener.PullReservationListener;
import be.valrania.mymove.sdk.service.listener.UpdateReservationListener;
import be.valrania.mymove.sdk.service.listener.UserVehiclesListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeAssignation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUserVehicle;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicle;
import be.valrania.mymove.utils.AndroidInternetUtils;
import be.valrania.mymove.utils.AndroidStringUtils;
import be.valrania.mymove.utils.AndroidUtils;
import be.valrania.mymove.widget.DialogBookingAnotherChoice;
import be.valrania.mymove.widget.DialogError;
import be.valrania.mymove.widget.DialogExternalReference;
import be.valrania.mymove.widget.DialogQuestionBase;
import be.valrania.mymove.widget.DialogStation;
import be.valrania.mymove.widget.DialogVehicle;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

/**
 * Permet de voir les vehicles disponible dans une station durant une période
 */
public class BookingCar extends KeyzeeActivity implements ImageVehicleAdapterListener {

	
	/**
	 * Intent extra key holding the long id of an existing reservation; when it is present,
	 * initValue loads that reservation and the screen works in edit mode.
	 */
	public static final String BOOKING_KEY = "booking_key";

	/**
	 * Compared in isVehicleOutOfDate with the minutes elapsed since the cached vehicle list was
	 * created; a greater value means the list is reloaded.
	 */
	public static final byte VEHICLE_OUT_OF_DATE_MINUTE = -3;

	/**
	 * Minutes added to now for the default start of a new booking.
	 */
	public static final byte MINUTE_TO_ADD_BEGIN_DATE = 5;

	/**
	 * Minutes added to beginDate only for the availability query in initVehicle; the booking
	 * itself keeps beginDate.
	 */
	public static final byte MINUTE_TO_ADD_TO_BEGIN_DATE_FOR_TIME_SLOT = 10;

	/**
	 * Default booking length in minutes, counted from beginDate.
	 */
	public static final byte MINUTE_TO_ADD_END_DATE = 30;

	/**
	 * If the reservation starts within this many minutes, images are loaded before the screen
	 * closes (see needToLoadImage).
	 */
	private static final int MINUTE_GAP_BETWEEN_START_FOR_LOADING = 2;
	/**
	 * Ids passed to createDialog to choose which picker to open; TIME_DIALOG_E_ID is only reached
	 * through the switch's default branch.
	 */
	private static final byte DATE_DIALOG_B_ID = 0;
	private static final byte TIME_DIALOG_B_ID = 1;
	private static final byte DATE_DIALOG_E_ID = 2;
	private static final byte TIME_DIALOG_E_ID = 3;

	protected static final String SEPARATOR_DATE = "/";

	protected static final String SEPARATOR_TIME = ":";

	/**
	 * Fragment tags; each dialog is dismissed by its tag before a new one is shown, so the same
	 * dialog never appears twice.
	 */
	private static final String DIALOG_EXTERNAL_REFERENCE = "dialogExternalReference";
	protected static final String DIALOG_STATION = "DialogStation";
	protected static final String DIALOG_ERROR = "dialog_error";
	protected static final String DIALOG_ALTERNATIVE = "dialog_alternative";

	/*
	 * Activity view
	 */
	private Button buttonBeginDate;
	private Button buttonBeginTime;
	private Button buttonEndDate;
	private Button buttonEndTime;
	private Button buttonAccept;
	private Button buttonDelete;
	private ViewPager pagerVehicles;
	private View pagerSliderLeft;
	private View pagerSliderRight;
	private CirclePageIndicator circlePager;

	/*
	 * object data
	 */
	private KeyzeeReservation currentReservation;

	/**
	 * Vehicles, stations and assignations the user may book, from the cache or from the server.
	 */
	private KeyzeeUserVehicle userVehicles;
	/**
	 * Assignations shown in the pager; a pager page index is used directly as an index into this
	 * list.
	 */
	private List<KeyzeeAssignation> assignations;

	/**
	 * Requested start and end; the picker listeners, the alternative-choice dialog and the
	 * planning screen all overwrite them.
	 */
	private DateTime beginDate;
	private DateTime endDate;

	/**
	 * Passed as-is to both the create and the update request.
	 */
	private boolean isAlternative;

	/**
	 * Filled by the external-reference dialog before doOk runs; stays null when the chosen
	 * assignation does not ask for one.
	 */
	private String externalReference;

	/**
	 * Set while a date or time picker is open, so a second tap cannot open another one.
	 */
	private boolean dialogOpen;
	

	/**
	 * When the start date changes, the end is moved by the same amount if the range was valid.
	 * Example: 10:00 to 10:30 gives diff 30 minutes; moving the start one day later puts the end
	 * one day later, still 30 minutes after the start.
	 */
	private DatePickerDialog.OnDateSetListener listernerDateBegin = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			if (view.isShown()) {
				// get previous gap between dates
				boolean isValid = beginDate.compareTo(endDate) != 1;
				// Gap read before the start changes; it is needed to move the end along with the
				// start.
				long diff = endDate.getMillis() - beginDate.getMillis();

				// set new date
				setCalendar(true, year, monthOfYear, dayOfMonth);
				setDate(true);

				// if it where valid, set new end date
				if (isValid) {
					// Only when the old start was not after the old end is the gap kept; otherwise
					// the end stays where it is and is shown in the error color.
					endDate = new DateTime(beginDate.getMillis() + diff);
					setDate(false);
					changeBtnColor(true, true, false);

				} else {
					// second date was not valid
					changeBtnColor(true, true, true);
				}
				
				//si les deux dates sont invalides, le bouton OK est invisible
				hideOkButtonIfNecessary();
			}
		}
	};

	/**
	 * Same gap-keeping rule as for the start date, but for the start time. Both the end date and
	 * the end time are refreshed, because moving by the gap can cross midnight.
	 */
	private TimePickerDialog.OnTimeSetListener listernerTimeBegin = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			if (view.isShown()) {
				// get previous gap between dates
				boolean isValid = beginDate.compareTo(endDate) != 1;
				long diff = endDate.getMillis() - beginDate.getMillis();

				// set new date
				setCalendarTime(true, hourOfDay, minute);
				setTime(true);

				// if it where valid, set new end date
				if (isValid) {
					// Example: 22:00 to 23:30 with the start moved to 23:00 gives an end of 00:30
					// the next day, so both end buttons are rewritten.
					endDate = new DateTime(beginDate.getMillis() + diff);
					setDate(false);
					setTime(false);
					changeBtnColor(true, true, false);
				} else {
					// second date was not valid
					changeBtnColor(true, true, true);
				}
				
				//si les deux dates sont invalides, le bouton OK est invisible
				hideOkButtonIfNecessary();
			}
		}
	};

	/**
	 * Changing the end never moves the start; it only recolors the buttons by range order and then
	 * by whether either time is already past.
	 */
	private DatePickerDialog.OnDateSetListener listernerDateEnd = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			if (view.isShown()) {
				setCalendar(false, year, monthOfYear, dayOfMonth);
				setDate(false);

				// compareTo returns 1 only when beginDate is after endDate, so equal times count
				// as valid.
				boolean isValid = beginDate.compareTo(endDate) != 1;

				if (isValid) {
					changeBtnColor(true, true, false);
				} else {
					changeBtnColor(true, true, true);

				}
				// Affiche les erreurs si date fin passe
				validateBeginDate();
				// Both checks run so that a past start is colored as well, even though only the
				// end changed.
				validateEndDate();
			}
		}
	};

	/**
	 * Same rule as the end-date listener, for the end time.
	 */
	private TimePickerDialog.OnTimeSetListener listernerTimeEnd = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (view.isShown()) {
				setCalendarTime(false, hourOfDay, minute);
				setTime(false);

				boolean isValid = beginDate.compareTo(endDate) != 1;

				if (isValid) {
					changeBtnColor(true, true, false);
				} else {
					changeBtnColor(true, true, true);
				}
				// Affiche les erreurs si date fin passe
				validateBeginDate();
				validateEndDate();
			}
		}
	};
	


	/**
	 * Removes dialog fragments tied to this screen when it leaves the foreground.
	 */
	protected void onPause() {
		super.onPause();
		dismissFragments(DIALOG_ALTERNATIVE,DIALOG_EXTERNAL_REFERENCE,DIALOG_ERROR);
	}
	@Override
	public void initView() {
		super.initView();
		
		setContentView(R.layout.l_reservartion);
	}

	@Override
	public void initValue() {
		super.initValue();

		//on gere le cas on il ne sagit pas d'une reservation nouvelle
		Bundle bundle = getIntent().getExtras();
		// Without the key, currentReservation stays null, and every later step treats the screen
		// as creating a new booking.
		if (bundle != null && bundle.containsKey(BOOKING_KEY)) {
			currentReservation = service.getReservation(bundle.getLong(BOOKING_KEY));
		}

		//initialisation de la date de début et de fin
		initBeginDate();
		initEndDate();

	}

	@Override
	public void initWidget() {
		super.initWidget();

		// Reads currentReservation, so initValue must have run first; a new booking uses the OK
		// button and an edit uses the update button, and both are held in buttonAccept.
		buttonAccept = (Button) findViewById(currentReservation == null ? R.id.reservation_btn_ok : R.id.reservation_btn_update);
		buttonDelete = (Button) findViewById(R.id.reservation_btn_delete);

		buttonBeginDate = (Button) findViewById(R.id.reservation_btn_date_day_from);
		buttonBeginTime = (Button) findViewById(R.id.reservation_btn_date_time_from);
		buttonEndDate = (Button) findViewById(R.id.reservation_btn_date_day_to);
		buttonEndTime = (Button) findViewById(R.id.reservation_btn_date_time_to);

		pagerVehicles = (ViewPager) findViewById(R.id.reservation_pager);

		pagerSliderLeft = findViewById(R.id.reservation_pager_arrows_left);
		pagerSliderRight = findViewById(R.id.reservation_pager_arrows_right);

		// Raises the pager above its siblings in the layout's drawing order.
		pagerVehicles.bringToFront();

		circlePager = (CirclePageIndicator) findViewById(R.id.reservation_pager_circle_indicator);

	}

	@Override
	public void initDynamiqueContent() {
		super.initDynamiqueContent();
		// charge les vehicles de l'utilisateur
		//on cache les boutons ok et Delete
		showButton(false);
		
		// Starts as true, so a missing cache entry leads to a reload.
		boolean isVehicleOutOfDate = true;
		
		//si les vehicle sont en cache, on verifie la validite
		AppUserVehicles appUserVehicle = cache.getUserVehicles();
		// A cached list is used as userVehicles even when it turns out stale; the reload then
		// replaces it.
		if(appUserVehicle !=null){
			isVehicleOutOfDate = isVehicleOutOfDate(appUserVehicle);
			userVehicles = appUserVehicle.getUserVehicles();
		}
		
		//si les informations de vehicle sont obsoletes, il faut les recharger
		if(isVehicleOutOfDate){
			// Asynchronous path: station and vehicle setup continue in AsyncImageListenerImpl once
			// the images are loaded.
			loadUserVehicles();
		}
		//si nouvelle demande, liste les stations dans laquelle l'utilisateur peut reservee
		else if (currentReservation == null) {
			// Fresh cache and a new booking: the station chooser opens at once.
			initStation(true);
		} else {
			//si modification, selectionne la station par default
			initStation(false);
			
			//initialise les vehicules disponible dans cette station
			initVehicle(currentReservation.getStationFrom());
		}

		// initialise les dates et heures dans les boutons
		setDate(true);
		// Buttons get their text here on every path, including while a reload is still running.
		setDate(false);
		setTime(true);
		setTime(false);
	}


	@Override
	public void initListener() {
		super.initListener();

		// -------------------------------------------------------------------------------------------------------------------------------------------------
		// debut
		// -------------------------------------------------------------------------------------------------------------------------------------------------
		buttonBeginDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pickers and actions are ignored while a request is in progress.
				if (!onLoading) {
					createDialog(DATE_DIALOG_B_ID);
				}
			}
		});
		buttonBeginTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!onLoading) {
					createDialog(TIME_DIALOG_B_ID);
				}
			}
		});

		// -------------------------------------------------------------------------------------------------------------------------------------------------
		// fin
		// -------------------------------------------------------------------------------------------------------------------------------------------------
		buttonEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!onLoading) {
					createDialog(DATE_DIALOG_E_ID);
				}
			}
		});
		buttonEndTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!onLoading) {
					createDialog(TIME_DIALOG_E_ID);
				}
			}
		});

		// -------------------------------------------------------------------------------------------------------------------------------------------------
		// bouton
		// -------------------------------------------------------------------------------------------------------------------------------------------------
		buttonAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//si on on charge pas
				if (!onLoading){
					okButtonClicked();
				}
			}
		});
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!onLoading)
					deleteButtonClicked();
			}
		});
		// -------------------------------------------------------------------------------------------------------------------------------------------------
		// photo arrows
		// -------------------------------------------------------------------------------------------------------------------------------------------------
		pagerSliderRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves the pager one page; ViewPager keeps the index inside its page range, so
				// tapping at either end does nothing.
				pagerVehicles.setCurrentItem(pagerVehicles.getCurrentItem() + 1);
			}
		});
		pagerSliderLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pagerVehicles.setCurrentItem(pagerVehicles.getCurrentItem() - 1);
			}
		});

	}
	
	/**
	 * Shows the loading state before the request; it is cleared in AsyncImageListenerImpl or in
	 * onAccesDenied.
	 */
	private void loadUserVehicles() {
		changeLoading(true);
		service.getUserVehicles(new GetVehiclesListenerImpl());	
	}
	/**
	 * Handles the vehicle-list answer: it caches the list, loads the vehicle images, or closes the
	 * screen on failure.
	 */
	private class GetVehiclesListenerImpl extends KeyzeeListenerImpl implements UserVehiclesListener{
		
		
		/**
		 * Left empty; loading is cleared after the images finish, not when this request ends.
		 */
		@Override
		public void onProcessDone() {
			// ce listener est utilise dans une autre activity qui peut aussi etre appele
			
		}
		
		@Override
		public void onVehicle(KeyzeeUserVehicle sdkUserVehicles) {
			
			if(sdkUserVehicles != null){
				//on garde les vehicules disponibles dans le cache
				AppUserVehicles appUserVehicle = new AppUserVehicles(sdkUserVehicles);
				// Saved for lastUser in the cache's store and also set as the in-memory copy that
				// initDynamiqueContent reads next time.
				cache.saveUserVehicles(lastUser,appUserVehicle);
				cache.setUserVehicles(appUserVehicle);
			} else {
				// Without a vehicle list the screen cannot work, so it closes as on an error.
				finish();
				// Returns early so that userVehicles is not set and no image loading starts.
				return;
			}
			
			userVehicles = sdkUserVehicles;
	        // A fresh list is passed to the loader; when it finishes, AsyncImageListenerImpl goes
	        // on to choose the station or vehicle.
	        new AsyncImage(new ArrayList<KeyzeeVehicle>(userVehicles.getVehicles()),getApplicationContext(),new AsyncImageListenerImpl()).execute();
			
			
		}
		
		@Override
		public void onAccesDenied(State state) {
			// Loading is cleared before the base handling; the screen stays open.
			changeLoading(false);
			super.onAccesDenied(state);
		}
		@Override
		public void onError(State state) {
			super.onError(state);
			// Any other error closes the screen after the base handling.
			finish();
		}

	
	}

	/**
	 * Stale when there is no entry, no creation date, no assignations, or more minutes have passed
	 * since creation than VEHICLE_OUT_OF_DATE_MINUTE.
	 */
	private boolean isVehicleOutOfDate(AppUserVehicles vehicle) {
		return vehicle==null||vehicle.getCreationDate() == null || vehicle.getUserVehicles().getAssignations().isEmpty() || Minutes.minutesBetween(vehicle.getCreationDate(), DateTime.now()).getMinutes() > VEHICLE_OUT_OF_DATE_MINUTE;
	}

	// ****************************************************************************
	// ****************************************************************************
	// V I E W
	// ****************************************************************************
	// ****************************************************************************
	@Override
	protected void loadingMode() {
		// While loading, OK and Delete are hidden so that no second request can start.
		super.loadingMode();
		
		//cache les boutons OK and Delete
		showButton(false);
		
	}
	@Override
	protected void loadingCompleteMode() {
		super.loadingCompleteMode();
		
		// Shows OK again, and shows Delete only in edit mode.
		showButton(true);
		
	}

	/**
	 * New booking: now plus 5 minutes, for example 10:00 gives 10:05; edit mode takes the stored
	 * start.
	 */
	private void initBeginDate() {
		if (currentReservation == null) {
			beginDate = DateTime.now().plusMinutes(MINUTE_TO_ADD_BEGIN_DATE);

		} else {
			beginDate = currentReservation.getRequestData().getStartDate();
		}
	}

	/**
	 * Must run after initBeginDate. A new booking ends 30 minutes after the start, for example
	 * 10:05 gives 10:35.
	 */
	private void initEndDate() {

		if (currentReservation == null) {
			endDate = beginDate.plusMinutes(MINUTE_TO_ADD_END_DATE);

		} else {
			endDate = currentReservation.getRequestData().getEndDate();
		}
	}

	/**
	 * Picker months start at 0 and Joda months at 1, so month 0 (January) becomes 1; the time of
	 * day is kept.
	 */
	private void setCalendar(boolean begin, int year, int month, int day) {

		if (begin) {
			beginDate = beginDate.withDate(year, month + 1, day);
		} else {

			endDate = endDate.withDate(year, month + 1, day);
		}
	}

	/**
	 * Seconds and millis are left as they are here; doOk clears them before the request is sent.
	 */
	private void setCalendarTime(boolean begin, int hour, int minute) {
		if (begin) {
			beginDate = beginDate.withHourOfDay(hour).withMinuteOfHour(minute);
		} else {
			endDate = endDate.withHourOfDay(hour).withMinuteOfHour(minute);
		}
	}

	/** Put date in buttons with style dd/MM/yyyy format */
	public void setDate(boolean begin) {

		Button bt;
		DateTime c;

		if (begin) {
			bt = buttonBeginDate;
			c = beginDate;
		} else {
			bt = buttonEndDate;
			c = endDate;
		}

		// Day and month are padded to two digits and the year to four, so day 7 of month 3 reads
		// as 07/03/ and then the year.
		String st = AndroidStringUtils.getNumberWithZeros(c.getDayOfMonth(), 2);
		st = st + SEPARATOR_DATE;
		st = st + AndroidStringUtils.getNumberWithZeros(c.getMonthOfYear(), 2);
		st = st + SEPARATOR_DATE;
		st = st + AndroidStringUtils.getNumberWithZeros(c.getYear(), 4);

		bt.setText(st);
	}

	/** Put time in buttons with style HH:mm format */
	public void setTime(boolean begin) {

		Button bt;
		DateTime c;

		if (begin) {
			bt = buttonBeginTime;
			c = beginDate;
		} else {
			bt = buttonEndTime;
			c = endDate;
		}
		// Example: 9 hours and 5 minutes reads as 09:05.
		String st = AndroidStringUtils.getNumberWithZeros(c.getHourOfDay(), 2);
		st = st + SEPARATOR_TIME;
		st = st + AndroidStringUtils.getNumberWithZeros(c.getMinuteOfHour(), 2);

		bt.setText(st);
	}
	
	//****************************************************************************
	// ****************************************************************************
	// ****************************************************************************
	// action button
	// ****************************************************************************
	// ****************************************************************************
	// ****************************************************************************
	
	/**
	 * Lance le process de validation d'une reservation*/
	private void okButtonClicked() {
		//on verifie que l'utilisateur est bien connecte
		if(AndroidInternetUtils.isConnected(this,R.string.booking_not_connected) && validateBeginDate() && validateEndDate() && !onLoading){
			// Reached only when online, both times are not past and nothing is loading; the
			// assignation under the current pager page is the one booked.
			final KeyzeeAssignation vehicle = assignations.get(pagerVehicles.getCurrentItem());
			
			// Assignations that need an external reference go through a dialog first;
			// ListenerExtRef stores the value and then calls doOk.
			if(vehicle.isRequestExtReference()){		
				dismissFragments(DIALOG_EXTERNAL_REFERENCE);
				DialogExternalReference dialExtRef = new DialogExternalReference();
				Bundle bundle = new Bundle();
				// In edit mode, the dialog is prefilled with the reservation's existing reference.
				bundle.putString("extReference", currentReservation!=null?currentReservation.getExtReference():"");
				// The listener goes in the arguments bundle as a Parcelable, so the dialog can
				// call it back.
				bundle.putParcelable("listener", new ListenerExtRef());
				dialExtRef.setArguments(bundle);
				dialExtRef.show(getSupportFragmentManager(), DIALOG_EXTERNAL_REFERENCE);
			}else{
				doOk();
			}
	

		}
	}

	/**
	 * Suppression de la reservation*/
	private void deleteButtonClicked() {

		// Asks for confirmation before cancelling; on success CancelReservationsListenerImpl sets
		// the result and closes the screen.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getString(R.string.bookingcar_delete_booking)).setCancelable(false)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, final int id) {
						
						//on verifie que l'utilisateur est bien connecte
						if(AndroidInternetUtils.isConnected(BookingCar.this,R.string.booking_cancelling_not_connected)){
							
							// Cancelling goes through the key for this reservation; if no key is
							// returned, nothing happens and no loading state is shown.
							final KeyzeeKey key = service.useKey(currentReservation.getId());
							if (key != null) {
								changeLoading(true);
								key.cancel(new CancelReservationsListenerImpl());
							}
							
							
						}

					}

				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();

	}

	protected void createDialog(int id) {
		// Only one picker at a time; the flag is cleared in the dismiss listener.
		if (!dialogOpen) {
			Dialog dial;
			switch (id) {
				case DATE_DIALOG_B_ID:
					// Joda month minus 1 to match the picker's 0-based month; setCalendar adds it
					// back.
					dial = new DatePickerDialog(BookingCar.this, listernerDateBegin, beginDate.getYear(), beginDate.getMonthOfYear() - 1, beginDate.getDayOfMonth());
					break;
				case TIME_DIALOG_B_ID:
					dial = new TimePickerDialog(BookingCar.this, listernerTimeBegin, beginDate.getHourOfDay(), beginDate.getMinuteOfHour(), true);
					break;
				case DATE_DIALOG_E_ID:
					dial = new DatePickerDialog(BookingCar.this, listernerDateEnd, endDate.getYear(), endDate.getMonthOfYear() - 1, endDate.getDayOfMonth());
					break;
				// Any id other than the first three opens the end-time picker.
				default:
					dial = new TimePickerDialog(BookingCar.this, listernerTimeEnd, endDate.getHourOfDay(), endDate.getMinuteOfHour(), true);
			}
	
			// The OK state is recomputed each time a picker closes, whether or not a value was
			// set.
			dial.setOnDismissListener(new DialogInterface.OnDismissListener() {
	
				@Override
				public void onDismiss(DialogInterface dialog) {
					hideOkButtonIfNecessary();
					dialogOpen = false;				
				}
			});
			dial.show();
			// Set after show so that the flag is raised once the dialog exists.
			dialogOpen=true;
		}
	}

	/**
	 * Sets OK visibility and Delete visibility, and in edit mode disables OK until something
	 * differs from the saved reservation.
	 */
	private void hideOkButtonIfNecessary() {
		// dans le cas ou times start et times end sont pas valide, il ne faut pas permettre l'utilisateur d'appuyer sur ok
		// il faut cacher ou reafficher le bouton en fonction
		boolean show =  validateBeginDate() || validateEndDate();
		// OK stays visible when at least one of start and end is not past; the two validate calls
		// also recolor the buttons as a side effect.
		buttonAccept.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		
		//show or hide deleted button
		if(currentReservation != null){
			// Delete is only for existing reservations; for a new booking it is removed from the
			// layout.
			buttonDelete.setVisibility(View.VISIBLE);
		}else{
			buttonDelete.setVisibility(View.GONE);
		}

		//si l'utilisateur modifie la reservation charge, il n'ai pas possible d'enregistrer avant qu'il aie modifie un des parametres de la reservation
		if(currentReservation != null && assignations != null && !assignations.isEmpty()){
			// The current pager page picks the assignation that is compared with the saved
			// reservation.
			KeyzeeAssignation selectedAssignation = assignations.get(pagerVehicles.getCurrentItem());
			boolean disableOk = selectedAssignation != null;
			
			
			// Times are compared by millis, so any change of minute counts as a change.
			disableOk = disableOk && beginDate.getMillis() == currentReservation.getRequestData().getStartDate().getMillis();
			disableOk = disableOk && endDate.getMillis() == currentReservation.getRequestData().getEndDate().getMillis();
			disableOk = disableOk && selectedAssignation.getVehicle().equals(currentReservation.getVehicle());
			
			// OK is disabled only when start, end and vehicle all match the saved reservation.
			buttonAccept.setEnabled(!disableOk);
		}
		
		
	}	

	/**
	 * Returns false and colors the start buttons when beginDate is before the current minute.
	 */
	private boolean validateBeginDate() {
		boolean bRet = true;
		// Now cut to the whole minute, so a start inside the current minute still passes.
		DateTime currentDate = DateTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
		if (beginDate.isBefore(currentDate)) {
			changeBtnColor(true, false, true);

			bRet = false;
		}
		return bRet;
	}

	/**
	 * Same check for endDate; it colors only the end buttons.
	 */
	private boolean validateEndDate() {
		boolean bRet = true;

		DateTime currentDate = DateTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
		if (endDate.isBefore(currentDate)) {
			changeBtnColor(false, true, true);
			bRet = false;

		}

		return bRet;
	}

	/**
	 * Either pair, or both, is set to the error color or to black.
	 */
	private void changeBtnColor(final boolean btnBegin, final boolean btnEnd, final boolean error) {

		if (btnBegin) {
			buttonBeginDate.setTextColor(error ? Color.parseColor("#F42941") : Color.BLACK);
			buttonBeginTime.setTextColor(error ? Color.parseColor("#F42941") : Color.BLACK);
		}
		if (btnEnd) {
			buttonEndDate.setTextColor(error ? Color.parseColor("#F42941") : Color.BLACK);
			buttonEndTime.setTextColor(error ? Color.parseColor("#F42941") : Color.BLACK);
		}
	}

	/**
	 * Sends the request, creating or updating depending on whether a reservation was loaded.
	 */
	private void doOk(){
		// Seconds and millis are cleared so that the request carries whole minutes.
		beginDate = beginDate.withSecondOfMinute(0).withMillisOfSecond(0);
		endDate = endDate.withSecondOfMinute(0).withMillisOfSecond(0);
		// creation de reservation
		if (currentReservation == null) {
			createBooking();
		} else {
			// update de la reservation
			updateBooking();

		}
	}
	/**
	 * The result arrives in CreateReservationListenerImpl.
	 */
	private void createBooking() {
		changeLoading(true);
		// The assignation id is taken from the current pager page.
		service.createReservation(beginDate, endDate, assignations.get(pagerVehicles.getCurrentItem()).getId(), isAlternative, true,externalReference, new CreateReservationListenerImpl());

	}

	/**
	 * Updates go through the reservation's key; with no key, nothing is sent.
	 */
	private void updateBooking() {
		final KeyzeeKey key = service.useKey(currentReservation.getId());

		// Loading is set only once a request is really sent.
		if (key != null) {
			changeLoading(true);
			key.update(beginDate, endDate, assignations.get(pagerVehicles.getCurrentItem()).getId(), isAlternative, true,externalReference, new UpdateReservationListenerImpl());
		}
	}

	/**
	 * Fills the pager with the station's assignations for the chosen period; with none, the screen
	 * closes.
	 */
	public void initVehicle(final KeyzeeStation stationChoose) {

		// The query starts 10 minutes after beginDate, for example 10:05 gives 10:15, and ends at
		// endDate.
		assignations = userVehicles.getAssignations(stationChoose,beginDate.plusMinutes(MINUTE_TO_ADD_TO_BEGIN_DATE_FOR_TIME_SLOT),endDate);
		
		// An empty result shows a toast and closes the screen.
		if (assignations.isEmpty()) {
			noVehicle();
		} else {
			final ImageVehicleAdapter adapter;
			// In edit mode the adapter also gets the reservation's vehicle, which it uses to pick
			// the starting page.
			if(currentReservation == null){
				adapter  = new ImageVehicleAdapter(getApplicationContext(),this,assignations);
			}else{
				adapter  = new ImageVehicleAdapter(getApplicationContext(),this,assignations,currentReservation.getVehicle());
			}
			
			// 115 dp turned into pixels and used as the page margin.
			final int pxM = AndroidUtils.convertDipToPx(getApplicationContext(), 115);

			pagerVehicles.setAdapter(adapter);
			pagerVehicles.setPageMargin(pxM);
			pagerVehicles.setClipToPadding(false);
			// Starts the pager on the page the adapter reports, then binds the circle indicator to
			// it.
			pagerVehicles.setCurrentItem(adapter.getInitPosition());
			circlePager.setViewPager(pagerVehicles);

			showButton(true);
		}
	}
	
	
	
	/**
	 * Both helpers show a bottom toast and close the screen.
	 */
	private void noVehicle() {
		AndroidUtils.toastBottom(getApplicationContext(), R.string.error_no_vehicle_in_station).show();
		finish();
	}
	private void noStation() {
		AndroidUtils.toastBottom(getApplicationContext(), R.string.error_no_station).show();
		finish();
	}

	/**
	 * Hidden uses INVISIBLE for OK so that the layout keeps its space; Delete is GONE for new
	 * bookings.
	 */
	private void showButton(boolean bValue) {

		buttonAccept.setVisibility(bValue ? View.VISIBLE : View.INVISIBLE);
		if(currentReservation != null){
			buttonDelete.setVisibility(bValue ? View.VISIBLE : View.INVISIBLE);
		}else{
			buttonDelete.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Decides how the station is chosen: no station closes the screen, a single station goes
	 * straight to its vehicles, and several open a chooser.
	 */
	public void initStation(final boolean setOpenDialog) {
		// A null vehicle list is handled like an empty station list.
		if (userVehicles == null || userVehicles.getStations().isEmpty()) {
			noStation();

		} else {
			showButton(false);

			final List<KeyzeeStation> stationList = userVehicles.getStations();

			if (stationList.isEmpty()) {
				noStation();
			} else if (stationList.size() == 1) {
				// One station: no dialog, vehicles are listed directly.
				initVehicle(stationList.get(0));
			} else {
				
				// liste des station disponible
				dismissFragments(DIALOG_STATION);
				
				// Choosing a station closes the chooser and lists that station's vehicles.
				final DialogStation dialogStation = new DialogStation(new OnStationDialogDismissed() {
					@Override
					public void onValidate(KeyzeeStation stationChoosen) {
						dismissFragments(DIALOG_STATION);
						initVehicle(stationChoosen);
					}
					@Override
					public void onCancel() {
						// Cancelling the chooser closes the whole screen.
						finish();						
					}
				}, new StationAdapter(getApplicationContext(),stationList));

				// With setOpenDialog false (edit mode), the chooser is built but not shown;
				// initDynamiqueContent lists the reservation's station itself.
				if(setOpenDialog && dialogStation != null)
					dialogStation.show(getSupportFragmentManager(), DIALOG_STATION);

			}
		}

	}
	
	
	//****************************************************************************
	// ****************************************************************************
	// U T I L
	// ****************************************************************************
	// ****************************************************************************

	private boolean needToLoadImage(KeyzeeReservation keyzeeReservation) {
		
		// Minutes from now to the start; at 2 or fewer (past starts included), images are loaded
		// before closing. Example: a start 1 minute away gives 1, so true.
		final int dif = Minutes.minutesBetween(DateTime.now(), keyzeeReservation.getRequestData().getStartDate()).getMinutes();
		return dif <=  MINUTE_GAP_BETWEEN_START_FOR_LOADING;
	}

	/**
	 * Loads the reservation's vehicle image and its damage images; listener may be null.
	 */
	protected void loadImage(KeyzeeReservation keyzeeReservation, AsyncImageListener listener) {
		//on load les damages et les vehicle de la reservation
		List<KeyzeeVehicle> vehiclesForAsyncImage = new ArrayList<KeyzeeVehicle>();
		List<KeyzeeDamage> damagesForAsyncImage = new ArrayList<KeyzeeDamage>();
		vehiclesForAsyncImage.add(keyzeeReservation.getVehicle());
		damagesForAsyncImage.addAll(keyzeeReservation.getDamages());
        // Runs asynchronously; the caller decides whether to wait for it.
        new AsyncImage(vehiclesForAsyncImage,damagesForAsyncImage,service,getApplicationContext(),listener).execute();
		
	}
	
	
	
	//****************************************************************************
	// ****************************************************************************
	// S P E C I A L
	// L I S T E N E R
	// ****************************************************************************
	// ****************************************************************************

	private class AsyncImageListenerImpl implements AsyncImageListener {
		/**
		 * Runs after the vehicle images load: loading is cleared, then the station chooser opens
		 * for a new booking, or the reservation's station vehicles are listed.
		 */
		public void onLoadComplet() {
			changeLoading(false);
			// lance la liste des stations
			if (currentReservation == null) {
				initStation(true);
			} else {
				initVehicle(currentReservation.getStationFrom());
			}
		}
	}
	
	/**
	 * Closes the screen only once the images have finished loading.
	 */
	private class AsyncImageDamageListenerImpl implements AsyncImageListener {
		public void onLoadComplet() {
			finish();
		}
	}

	/**
	 * Handles the create answer: success, user already has a reservation, or vehicle not
	 * available.
	 */
	private class CreateReservationListenerImpl extends KeyzeeListenerImpl implements CreateReservationListener {
	

		@Override
		public void onCreate(final KeyzeeReservation keyzeeReservation) {
			// The result is set before any loading, so the caller gets it however the screen
			// closes.
			setResult(RESULT_RESERVATION_CREATED);
			
			//si la reservation n'est pas encore initalise, on lance le chargement des vehicules
			if (needToLoadImage(keyzeeReservation)) {
				// Start is close: the screen stays open until the images are loaded.
				loadImage(keyzeeReservation,new AsyncImageDamageListenerImpl());
				
			}else{
				// Start is further away: images load without a listener and the screen closes at
				// once.
				loadImage(keyzeeReservation,null);
				finish();	
			}
			
			

		}

		@Override
		public void OnUserAlreadyHasReservation(final State state,final KeyzeeReservation updatedReservation) {
			
			
			//affiche une alert et relance le chargement de la reservation
			dismissFragments(DIALOG_ERROR);
			// Shows the server message, then fetches the reservation that already exists;
			// UpdatedReservationsListenerImpl handles it.
			final DialogError dialog = new DialogError(state.getMessage());
			dialog.show(getSupportFragmentManager(), DIALOG_ERROR);
			
			service.pullReservation(new UpdatedReservationsListenerImpl(),updatedReservation.getId());

		}

		@Override
		public void OnVehicleNotAvailable(final State state,
				final KeyzeeUserVehicle alternativeUserVehicles) {
			
			//la premiere fois, pas d'erreur lorsque pas de reservation alternative
			if (alternativeUserVehicles!=null && alternativeUserVehicles.getAssignations().size() > 0) {
				
				// Offers alternatives when some are returned; otherwise shows a fixed
				// no-car-no-time error.
				dismissFragments(DIALOG_ALTERNATIVE);
				// The current choice is passed so that the dialog can show it next to the
				// alternatives.
				final DialogBookingAnotherChoice dialog = new DialogBookingAnotherChoice(assignations.get(pagerVehicles.getCurrentItem()),alternativeUserVehicles, new OnMadeAnotherChoice() {
					
					@Override
					public void changed(KeyzeeAssignation assignation) {
						
						//on selectionne le vehicule choisi
						int i=0;
						// Selects the pager page whose vehicle matches the alternative; if none
						// matches, the page stays the same.
						for(;i< assignations.size();i++){
							if(assignations.get(i).getVehicle().equals(assignation.getVehicle())){
								pagerVehicles.setCurrentItem(i);
								break;
							}
						}
						
						// The alternative's period replaces the user's and is written to the
						// buttons; the user still has to press OK again.
						beginDate = assignation.getBeginDate();
						endDate = assignation.getEndDate();
						setTime(true);
						setTime(false);
						setDate(true);
						setDate(false);
						
					}

					
				});
	        	dialog.show(getSupportFragmentManager(), DIALOG_ALTERNATIVE);
	        	
			}else{
				dismissFragments(DIALOG_ERROR);
				final DialogError dialog = new DialogError(R.string.popup_anotherchoice_no_car_no_time);
				dialog.show(getSupportFragmentManager(), DIALOG_ERROR);
			}

		}
	}

	/**
	 * Handles the update answer in the same way as the create listener, plus an error code that
	 * ends the screen.
	 */
	private class UpdateReservationListenerImpl extends KeyzeeListenerImpl implements UpdateReservationListener {

		@Override
		public void onUpdatedReservation(final KeyzeeReservation reservation) {
			// The result is set before any loading starts.
			setResult(RESULT_RESERVATION_UPDATED);
			
			
			//si la reservation n'est pas encore initalise, on lance le chargement des vehicules
			if (needToLoadImage(reservation)) {
				 
				 // Same rule as for create: wait for images when the start is near, otherwise
				 // close at once.
				 loadImage(reservation,new AsyncImageDamageListenerImpl());
				
			}
			else{
				loadImage(reservation,null);
				finish();	
			}
		}
		
		@Override
		public void onError(State state) {
			
			// For error code 20200 the base handling runs, RESULT_RESERVATION_INVALID_STATE is set
			// and the screen closes; other codes get only the base handling.
			switch (state.getErrorCode()) {
				case 20200: {
					
					super.onError(state);
					
					setResult(RESULT_RESERVATION_INVALID_STATE);
					finish();
					break;
				}
				default:
					super.onError(state);
			}
		}

		@Override
		public void OnUserAlreadyHasReservation(final State state,final KeyzeeReservation alreadyReservation) {
			
			
			//affiche une alert et relance le chargement de la reservation
			dismissFragments(DIALOG_ERROR);
			final DialogError dialog = new DialogError(state.getMessage());
			dialog.show(getSupportFragmentManager(), DIALOG_ERROR);
			
			service.pullReservation(new UpdatedReservationsListenerImpl(),alreadyReservation.getId());
		}
		@Override
		public void OnVehicleNotAvailable(final State state,final KeyzeeUserVehicle alternativeUserVehicles) {
			// Loading is cleared before any dialog so that the buttons react again.
			changeLoading(false);
			//la premiere fois, pas d'erreur lorsque pas de reservation alternative

			if (alternativeUserVehicles!=null && alternativeUserVehicles.getAssignations().size() > 0) {
				dismissFragments(DIALOG_ALTERNATIVE);
				// The alternatives flow is the same as in the create listener.
				final DialogBookingAnotherChoice dialog = new DialogBookingAnotherChoice(assignations.get(pagerVehicles.getCurrentItem()),alternativeUserVehicles, new OnMadeAnotherChoice() {
					
					@Override
					public void changed(KeyzeeAssignation assignation) {
						//on selectionne le vehicule choisi
						int i=0;
						for(;i< assignations.size();i++){
							if(assignations.get(i).getVehicle().equals(assignation.getVehicle())){

								pagerVehicles.setCurrentItem(i);
								break;
							}
						}
						
						// The alternative's times replace the current range and are shown; nothing
						// is sent until OK.
						beginDate = assignation.getBeginDate();
						endDate = assignation.getEndDate();
						setTime(true);
						setTime(false);
						setDate(true);
						setDate(false);
												
					}
				});
				dialog.show(getSupportFragmentManager(), DIALOG_ALTERNATIVE);
	
	        	
			}else{
				dismissFragments(DIALOG_ERROR);
				final DialogError dialog = new DialogError(R.string.popup_anotherchoice_no_car_no_time);
				dialog.show(getSupportFragmentManager(), DIALOG_ERROR);
			}

		}

	}
	
	
	
	/**
	 * Handles the pull of an already existing reservation started from a failed create or update.
	 */
	private class UpdatedReservationsListenerImpl extends KeyzeeListenerImpl implements PullReservationListener {

		@Override
		public void onProcessDone() {
			
			
			// The loading state is cleared here when the pull ends.
			changeLoading(false);
		}

		@Override
		public void onError(State state) {
			super.onError(state);
		}
		

		/*
		 * Lorsque la reservation est updated
		 */
		@Override
		public void onPullReservation(final KeyzeeReservation keyzeeReservations) {
			// A null answer leaves the result as it is.
			if (keyzeeReservations != null) {
				
				// Tells the caller the reservation data was synced.
				setResult(RESULT_RESERVATION_SYNC);
				
				loadImage(keyzeeReservations);

			}
		}
		/**
		 * Same work as the outer loadImage, but always with no listener, so the screen stays open.
		 */
		protected void loadImage(KeyzeeReservation keyzeeReservation) {
			//on load les damages et les vehicle de la reservation
			List<KeyzeeVehicle> vehiclesForAsyncImage = new ArrayList<KeyzeeVehicle>();
			List<KeyzeeDamage> damagesForAsyncImage = new ArrayList<KeyzeeDamage>();
			vehiclesForAsyncImage.add(keyzeeReservation.getVehicle());
			damagesForAsyncImage.addAll(keyzeeReservation.getDamages());
	        new AsyncImage(vehiclesForAsyncImage,damagesForAsyncImage,service,getApplicationContext(),null).execute();
		}

	}
	
	

	

	/**
	 * On success, the cancelled result is set and the screen closes.
	 */
	private class CancelReservationsListenerImpl extends KeyzeeListenerImpl implements CancelReservationListener {
	

		@Override
		public void onCancelReservation() {
			
			setResult(RESULT_RESERVATION_CANCELED);
			
			
			finish();
		}

	
	}

	/**
	 * Callback for the external-reference dialog, handed to it as a Parcelable in its arguments.
	 */
	private class ListenerExtRef extends DialogQuestionBase.DialogListener<ListenerExtRef>{

		public ListenerExtRef() {
			super();
		}

		/**
		 * Nothing is read from source; a listener built from a parcel is the same as a new one.
		 */
		public ListenerExtRef(Parcel source) {
			super();
		}

		@Override
		public boolean onValidate(final DialogQuestionBase dialog) {
			//votre classe dialog doit forcement avoir une methode getExternalReference
			externalReference = ((DialogExternalReference)dialog).getExternalReference();
			
			// The reference is stored first so that createBooking or updateBooking sends it.
			doOk();
			
			// Returning true lets the dialog close after validation.
			return true;
		}

		@Override
		public void onCancel(final DialogQuestionBase dialog) {}

		@Override
		public Parcelable.Creator<ListenerExtRef> getCreator() {
			// Creator used to rebuild the listener from a parcel via the Parcel constructor.
			return new Parcelable.Creator<BookingCar.ListenerExtRef>() {

				@Override
				public ListenerExtRef[] newArray(int size) {
					return new ListenerExtRef[size];
				}

				@Override
				public ListenerExtRef createFromParcel(Parcel source) {
					return new ListenerExtRef(source);
				}
			};
		}
		
	}
	

	
	/**
	 * Shows a dialog with details of the tapped assignation's vehicle.
	 */
	@Override
	public void setOnVehicleInfo(final KeyzeeAssignation assignation) {
		final DialogVehicle dialog = new DialogVehicle(this,assignation.getVehicle());
		dialog.show();

	}
	@Override
	public void setOnVehicleCalendar(KeyzeeAssignation assignation) {
		// Opens the vehicle's planning with the current range, the vehicle id and the station's
		// buffer between reservations; the answer comes back in onActivityResult.
		startActivityForResult(VehiclePlanning.init(getApplicationContext(), beginDate, endDate, assignation.getVehicle().getId(), assignation.getStation().getBufferBetweenReservation()), VEHICLE_PLANNING_RESULT);
	}
	
	/**
	 * A confirmed planning result replaces both dates; any other result goes to the base class.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VEHICLE_PLANNING_RESULT && resultCode == RESULT_OK) {
				
				Bundle b = data.getExtras();
				// Both extras must be present, or the dates are left unchanged.
				if(b != null && b.containsKey("beginDate") && b.containsKey("endDate")){
					
						beginDate = (DateTime) b.get("beginDate");
			    		endDate = (DateTime) b.get("endDate");
			    		setTime(true);
			    		setTime(false);
			    		setDate(true);
			    		setDate(false);
			    		
			    		// Revalidated so that a returned period already in the past shows in the
			    		// error color.
			    		validateBeginDate();
			    		validateEndDate();
				}
        }
        else{
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
