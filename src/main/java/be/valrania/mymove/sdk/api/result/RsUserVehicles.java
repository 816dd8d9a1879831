/*
 * Stations and vehicles sit in maps keyed by Long id, and the assignations sit in a list. Joining
 * an assignation to its station or vehicle means a map lookup with a Long key. Map.get returns
 * null for an id that is not present, so joins must expect gaps.
 */
package be.valrania.mymove.sdk.api.result;

import be.valrania.mymove.sdk.service.pojo.KeyzeeAssignation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicle;

import java.util.List;
import java.util.Map;

/**
 * Stations and vehicles keyed by id, and the assignations that join them. Result of userVehicles,
 * and the alternatives of a refused booking.
 */
public class RsUserVehicles {

    private Map<Long, KeyzeeStation> stations;
    /**
     * Named in the singular but holds every vehicle, one entry per id.
     */
    private Map<Long, KeyzeeVehicle> vehicle;
    /**
     * A List, so unlike the maps it keeps order and allows duplicates.
     */
    private List<KeyzeeAssignation> assignation;

    public Map<Long, KeyzeeStation> getStations() {
        return stations;
    }

    public void setStations(Map<Long, KeyzeeStation> stations) {
        this.stations = stations;
    }

    public Map<Long, KeyzeeVehicle> getVehicle() {
        return vehicle;
    }

    public void setVehicle(Map<Long, KeyzeeVehicle> vehicle) {
        this.vehicle = vehicle;
    }

    public List<KeyzeeAssignation> getAssignation() {
        return assignation;
    }

    public void setAssignation(List<KeyzeeAssignation> assignation) {
        this.assignation = assignation;
    }
}
