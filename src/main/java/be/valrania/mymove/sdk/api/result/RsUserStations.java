/*
 * Stations are held by reference under Long ids. Look them up with a Long, because an Integer key
 * never matches.
 */
package be.valrania.mymove.sdk.api.result;

import be.valrania.mymove.sdk.service.pojo.KeyzeeStation;

import java.util.Map;

/**
 * Result of userStations, keyed by station id.
 */
public class RsUserStations {

    private Map<Long, KeyzeeStation> stations;

    public Map<Long, KeyzeeStation> getStations() {
        return stations;
    }

    public void setStations(Map<Long, KeyzeeStation> stations) {
        this.stations = stations;
    }
}
