/*
 * Success callback carrying the user's station list; errors use the inherited KeyzeeListener
 * methods.
 */
package be.valrania.mymove.sdk.service.listener;

import be.valrania.mymove.sdk.service.pojo.KeyzeeStation;

import java.util.List;

/**
 * Stations of the user, from the server.
 */
public interface UserStationsListener extends KeyzeeListener {

    void onStations(List<KeyzeeStation> stations);
}
