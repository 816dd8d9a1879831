/*
 * Success callback carrying the vehicle's last known location; errors use the inherited
 * KeyzeeListener methods.
 */
package be.valrania.mymove.sdk.service.listener;

import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicleLocation;

/**
 * Last known position of a booked vehicle, from the server.
 */
public interface VehicleLocationListener extends KeyzeeListener {

    void onVehicleLocation(KeyzeeVehicleLocation location);
}
