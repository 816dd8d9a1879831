/*
 * Success callback of a cancellation; failures use the inherited KeyzeeListener methods.
 */
package be.valrania.mymove.sdk.service.listener;

/**
 * Outcome of a reservation cancellation.
 */
public interface CancelReservationListener extends KeyzeeListener {

    void onCancelReservation();
}
