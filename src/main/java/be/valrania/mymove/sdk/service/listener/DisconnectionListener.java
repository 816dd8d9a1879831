/*
 * One callback, passing the KeyzeeReservation whose key dropped; it has no status or error
 * argument.
 */
package be.valrania.mymove.sdk.service.listener;

import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;

/**
 * Told when the module connection of a reservation's key is lost.
 */
public interface DisconnectionListener {

    void onDisconnection(KeyzeeReservation reservation);
}
