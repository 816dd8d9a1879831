/*
 * Callbacks for a reservation change: the updated reservation, or one of two refusals that each
 * carry the State and either the clashing reservation or an alternative vehicle; other errors
 * arrive through KeyzeeListener.
 */
package be.valrania.mymove.sdk.service.listener;

import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUserVehicle;

/**
 * Outcome of a reservation change.
 */
public interface UpdateReservationListener extends KeyzeeListener {

    void onUpdatedReservation(KeyzeeReservation reservation);

    /**
     * Code 2: the user already has this reservation at that time.
     */
    void OnUserAlreadyHasReservation(State state, KeyzeeReservation reservation);

    /**
     * Code 3: the vehicle is not available; alternative holds what is (possibly nothing).
     */
    void OnVehicleNotAvailable(State state, KeyzeeUserVehicle alternative);
}
