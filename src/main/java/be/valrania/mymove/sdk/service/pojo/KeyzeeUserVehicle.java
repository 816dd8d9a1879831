/*
 * Holds a user's stations, vehicles and assignations and answers queries that pick the
 * assignations linked to one station or one vehicle, optionally narrowed by dates. Each filtering
 * overload builds a new list and returns it empty when its station or vehicle argument, or the
 * stored assignation list, is null. Matching uses equals on each assignation's station or vehicle,
 * keeps the stored order, and treats a null date bound as no bound. The constructor and getters
 * store and hand out the given lists by reference, without copying.
 */
package be.valrania.mymove.sdk.service.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public final class KeyzeeUserVehicle implements Serializable {

	private static final long serialVersionUID = 6714537258702221881L;

	private List<KeyzeeStation> stations;

	private List<KeyzeeVehicle> vehicles;

	private List<KeyzeeAssignation> assignations;

	public KeyzeeUserVehicle(List<KeyzeeStation> stations, List<KeyzeeVehicle> vehicles, List<KeyzeeAssignation> assignation) {
		super();
		this.stations = stations;
		this.vehicles = vehicles;
		this.assignations = assignation;
	}

	/**
	 * The result is a fresh list, so callers may change it without touching the stored
	 * assignations.
	 */
	public List<KeyzeeAssignation> getAssignations(KeyzeeStation sdkStation) {
		List<KeyzeeAssignation> assignations = new ArrayList<KeyzeeAssignation>();
		if( sdkStation == null || this.assignations == null) {
			return assignations;
		}
		for (KeyzeeAssignation assi : this.assignations) {
			if( assi.getStation().equals(sdkStation)) {
				assignations.add(assi);
			}
		}
		return assignations;
	}

	public List<KeyzeeAssignation> getAssignations(KeyzeeVehicle sdkVehicle) {
		List<KeyzeeAssignation> assignations = new ArrayList<KeyzeeAssignation>();
		if( sdkVehicle == null || this.assignations == null) {
			return assignations;
		}
		for (KeyzeeAssignation assi : this.assignations) {
			if( assi.getVehicle().equals(sdkVehicle)) {
				assignations.add(assi);
			}
		}
		return assignations;
	}

	/**
	 * Keeps vehicle matches whose begin date is strictly before beginDate: with beginDate 10:00,
	 * an assignation starting 09:00 is kept and one starting at 10:00 is dropped.
	 */
	public List<KeyzeeAssignation> getAssignations(KeyzeeVehicle sdkVehicle, DateTime beginDate) {
		List<KeyzeeAssignation> assignations = new ArrayList<KeyzeeAssignation>();
		if( sdkVehicle == null || this.assignations == null) {
			return assignations;
		}
		
		for (KeyzeeAssignation assi : this.assignations) {
			if( assi.getVehicle().equals(sdkVehicle) && 
					( beginDate == null || assi.getBeginDate().isBefore(beginDate))) {
				assignations.add(assi);
			}
		}
		return assignations;
	}

	/**
	 * Adds an end test to the begin test: an assignation passes if it has no end date or ends
	 * strictly after endDate. Together the two tests keep assignations that start before beginDate
	 * and last past endDate.
	 */
	public List<KeyzeeAssignation> getAssignations(KeyzeeVehicle sdkVehicle, DateTime beginDate, DateTime endDate) {
		List<KeyzeeAssignation> assignations = new ArrayList<KeyzeeAssignation>();
		if( sdkVehicle == null || this.assignations == null) {
			return assignations;
		}
		
		for (KeyzeeAssignation assi : this.assignations) {
			if( assi.getVehicle().equals(sdkVehicle) && 
					( beginDate == null || assi.getBeginDate().isBefore(beginDate)) && 
					( endDate  == null || assi.getEndDate() == null || assi.getEndDate().isAfter(endDate))) {
				assignations.add(assi);
			}
		}
		return assignations;
	}

	/**
	 * Station counterpart of the two-argument vehicle query, with the same strict begin-date rule.
	 */
	public List<KeyzeeAssignation> getAssignations(KeyzeeStation sdkStation, DateTime beginDate) {
		List<KeyzeeAssignation> assignations = new ArrayList<KeyzeeAssignation>();
		if( sdkStation == null || this.assignations == null) {
			return assignations;
		}
		for (KeyzeeAssignation assi : this.assignations) {
			if( assi.getStation().equals(sdkStation) && 
					( beginDate == null || assi.getBeginDate().isBefore(beginDate))) {
				assignations.add(assi);
			}
		}
		return assignations;
	}

	/**
	 * Station counterpart of the three-argument vehicle query; an assignation with no end date
	 * passes the end test.
	 */
	public List<KeyzeeAssignation> getAssignations(KeyzeeStation sdkStation, DateTime beginDate, DateTime endDate) {
		List<KeyzeeAssignation> assignations = new ArrayList<KeyzeeAssignation>();
		if( sdkStation == null || this.assignations == null) {
			return assignations;
		}
		for (KeyzeeAssignation assi : this.assignations) {
			if( assi.getStation().equals(sdkStation) && 
					( beginDate == null || assi.getBeginDate().isBefore(beginDate)) && 
					( endDate  == null || assi.getEndDate() == null || assi.getEndDate().isAfter(endDate))) {
				assignations.add(assi);
			}
		}
		return assignations;
	}


	public List<KeyzeeStation> getStations() {
		return stations;
	}

	public List<KeyzeeVehicle> getVehicles() {
		return vehicles;
	}

	/**
	 * Returns the stored list itself, so changes made through it show up in every later filtered
	 * query.
	 */
	public List<KeyzeeAssignation> getAssignations() {
		return assignations;
	}

}
