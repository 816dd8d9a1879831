/*
 * Success callback carrying the one refreshed reservation; errors use the inherited KeyzeeListener
 * methods.
 */
package be.valrania.mymove.sdk.service.listener;

import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;

/**
 * Outcome of the refresh of one reservation from the server.
 */
public interface PullReservationListener extends KeyzeeListener {

    void onPullReservation(KeyzeeReservation reservation);
}
