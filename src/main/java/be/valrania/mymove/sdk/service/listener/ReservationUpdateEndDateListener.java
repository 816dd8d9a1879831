/*
 * Success callback of an extension, handing back a KeyzeeKey; errors use the inherited
 * KeyzeeListener methods.
 */
package be.valrania.mymove.sdk.service.listener;

import be.valrania.mymove.sdk.service.impl.KeyzeeKey;

/**
 * Outcome of the extension of a reservation in use.
 */
public interface ReservationUpdateEndDateListener extends KeyzeeListener {

    void OnUpdateEndDateListener(KeyzeeKey key);
}
