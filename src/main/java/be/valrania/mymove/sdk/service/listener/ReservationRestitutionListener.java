/*
 * Success callback of a remote restitution; failures use the KeyzeeListener methods.
 */
package be.valrania.mymove.sdk.service.listener;

/**
 * Outcome of a remote restitution of a reservation.
 */
public interface ReservationRestitutionListener extends KeyzeeListener {

    void onRestitutionDone();
}
