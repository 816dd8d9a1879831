/*
 * Success callback carrying one vehicle's planning; errors use the inherited KeyzeeListener
 * methods.
 */
package be.valrania.mymove.sdk.service.listener;

import be.valrania.mymove.sdk.service.pojo.KeyzeeVehiclePlanning;

/**
 * Planning of one vehicle, from the server.
 */
public interface VehiclePlanningListener extends KeyzeeListener {

    void onVehiclePlanning(KeyzeeVehiclePlanning planning);
}
