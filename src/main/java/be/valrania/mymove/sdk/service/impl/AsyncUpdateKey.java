/*
 * Updates an existing booking's dates and assignation through the service API, then turns the
 * server's answer into listener callbacks. The update runs only when both dates and the
 * assignation id are present and the key is in CREATED status. call() sends the request and
 * publishes progress. callUpdate() picks a handler from the response: onCorrect() on success, one
 * of two dedicated error callbacks, or the base class handling for any other error code.
 */
package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.api.result.RsCreateBooking;
import be.valrania.mymove.sdk.api.result.RsUserVehicles;
import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.listener.UpdateReservationListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeAssignation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUserVehicle;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicle;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;
import be.valrania.mymove.sdk.utils.KeyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;

final class AsyncUpdateKey extends AsyncKeyzee<RsCreateBooking, UpdateReservationListener> {

	private SdkKey key = null;
	private DateTime beginDate = null, endDate = null;
	private Long assignationId = null;
	private boolean alternative = false;
	private boolean findAlternative = false;
	private String extReference = null;

	/**
	 * AsyncUpdateKey - constractor of this Class
	 * 
	 * @param serviceKeyzeeImpl
	 * @param key
	 * @param beginDate
	 * @param endDate
	 * @param assignationId
	 * @param alternative
	 * @param findAlternative
	 * @param extReference
	 * @param listener
	 */
	public AsyncUpdateKey(ServiceKeyzeeImpl serviceKeyzeeImpl, SdkKey key, DateTime beginDate, DateTime endDate, Long assignationId, boolean alternative, boolean findAlternative,
			String extReference, UpdateReservationListener listener) {
		super(serviceKeyzeeImpl, listener);
		this.key = key;
		this.beginDate = beginDate;
		this.endDate = endDate;
		this.assignationId = assignationId;
		this.alternative = alternative;
		this.findAlternative = findAlternative;
		this.extReference = extReference;

	}

	@Override
	protected void call() throws KeyzeeException, JSONException {
		// A missing date or assignation id fails with state 20001 before any request is sent.
		if (beginDate == null || endDate == null || assignationId == null) {
			throwEx(20001);
		}

		// Only a CREATED key can be updated; any other status fails with state 20200.
		switch (key.getStatus()) {
		case CREATED:
			// The cached user is read again on each pass, so a retry uses whatever
			// refreshAuthenticate left in the cache. The loop ends only once nbrOfCall exceeds
			// MAX_NBR_CALL, and this class never changes that counter itself.
			do {
				SdkUser cacheUser = cache.getSdkUser();
				response = serviceApi.updateReservation(cacheUser, key.getReservation().getId(), beginDate, endDate, assignationId, alternative, findAlternative, extReference);
				refreshAuthenticate(cacheUser);
			} while (nbrOfCall <= MAX_NBR_CALL);
			publishProgress();
			break;
		default:
			throw new KeyzeeException(new State(20200));
		}
	}

	@Override
	protected void callUpdate() throws KeyzeeException {
		if (response.isCorrect()) {
			onCorrect();
		} else {
			// Error code 2 means the user already holds a reservation and code 3 means the vehicle
			// is unavailable; every other code falls back to the base class.
			switch (stateServer.getErrorCode()) {
			case 2:
				OnUserAlreadyHasReservation();
				break;
			case 3:
				OnVehicleNotAvailable();
				break;
			default:
				super.callUpdate();
				break;
			}
		}
	}

	private void OnUserAlreadyHasReservation() {
		RsCreateBooking result = response.getResult();
		// A reply without a key or reservation cannot be passed to the listener, so it is reported
		// as an invalid result.
		if (result == null || result.getKey() == null || result.getKey().getReservation() == null) {
			onInvalidResult();
		} else if (listener != null) {

			listener.OnUserAlreadyHasReservation(stateServer, KeyUtils.extractReservationFromKey(result.getKey()));

		}
	}

	private void OnVehicleNotAvailable() {
		RsCreateBooking result = response.getResult();
		if (result == null || result.getAlternative() == null) {
			onInvalidResult();
		} else if (listener != null) {

			RsUserVehicles alternative = result.getAlternative();
			// The station and vehicle map values are copied into new lists before sorting by their
			// natural order, so the response maps keep their contents.
			List<KeyzeeStation> stations = new ArrayList<KeyzeeStation>(alternative.getStations().values());
			Collections.sort(stations);

			List<KeyzeeVehicle> vehicles = new ArrayList<KeyzeeVehicle>(alternative.getVehicle().values());
			Collections.sort(vehicles);

			// Unlike the stations and vehicles, the assignation list from the response is sorted
			// in place, not copied.
			List<KeyzeeAssignation> assignations = alternative.getAssignation();
			Collections.sort(assignations);

			KeyzeeUserVehicle UserAlternative = new KeyzeeUserVehicle(Collections.unmodifiableList(stations), Collections.unmodifiableList(vehicles),
					Collections.unmodifiableList(assignations));

			listener.OnVehicleNotAvailable(stateServer, UserAlternative);
		}
	}

	@Override
	protected void onCorrect() throws KeyzeeException {
		super.onCorrect();
		RsCreateBooking result = response.getResult();
		if (result == null || result.getKey() == null || result.getKey().getReservation() == null) {
			onInvalidResult();
		} else {

			// The merged key replaces the field, so the listener and any later use see the updated
			// reservation.
			key = mergeReservation(result.getKey());

			if (listener != null) {
				listener.onUpdatedReservation(KeyUtils.extractReservationFromKey(key));
			}
		}
	}
}
