/*
 * Success callback carrying the latest allowed end date as a Joda DateTime; errors come through
 * KeyzeeListener.
 */
package be.valrania.mymove.sdk.service.listener;

import org.joda.time.DateTime;

/**
 * Latest end date a reservation in use can be extended to.
 */
public interface ReservationMaxExtendDateListener extends KeyzeeListener {

    void onAvailableTimeForExtend(DateTime maxDate);
}
