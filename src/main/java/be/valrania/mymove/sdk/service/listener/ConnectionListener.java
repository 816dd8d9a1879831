/*
 * Two callbacks: one for each progress status of a key connection, one for its end, with a boxed
 * Integer code that may be null.
 */
package be.valrania.mymove.sdk.service.listener;

import be.valrania.mymove.sdk.service.pojo.KeyzeeStatusConnection;

/**
 * Progress of a key connection. CANCELED and FAILED sub-statuses end it through onConnectionFailed.
 */
public interface ConnectionListener {

    void onConnectionChange(KeyzeeStatusConnection status);

    void onConnectionFailed(KeyzeeStatusConnection status, Integer errorCode);
}
