/*
 * Success callback with one KeyzeeUserVehicle holding what may be booked; errors use
 * KeyzeeListener.
 */
package be.valrania.mymove.sdk.service.listener;

import be.valrania.mymove.sdk.service.pojo.KeyzeeUserVehicle;

/**
 * Vehicles, stations and assignations the user may book.
 */
public interface UserVehiclesListener extends KeyzeeListener {

    void onVehicle(KeyzeeUserVehicle userVehicle);
}
