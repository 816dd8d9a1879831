/*
 * Success callback carrying the whole refreshed reservation list; errors use the inherited
 * KeyzeeListener methods.
 */
package be.valrania.mymove.sdk.service.listener;

import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;

import java.util.List;

/**
 * Outcome of the refresh of all reservations from the server.
 */
public interface PullReservationsListener extends KeyzeeListener {

    void onPullReservation(List<KeyzeeReservation> reservations);
}
