/*
 * Pairs a KeyzeeUserVehicle with the moment it was wrapped. The date is fixed at construction and
 * has no setter, so a refresh means building a new instance.
 */
package be.valrania.mymove.pojo;

import be.valrania.mymove.sdk.service.pojo.KeyzeeUserVehicle;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * A user's vehicles as AppCache keeps them, with the time they were fetched so callers can tell when
 * they are stale.
 */
public class AppUserVehicles implements Serializable
{

	private static final long serialVersionUID = 1L;

	private KeyzeeUserVehicle	userVehicles;
	private DateTime			creationDate;

	/**
	 * The creation date is now.
	 */
	public AppUserVehicles(KeyzeeUserVehicle userVehicles)
	{
		this.userVehicles = userVehicles;
		// Taken in the device's default zone. Comparing it with DateTime.now() compares instants,
		// so the measured age does not depend on the zone.
		this.creationDate = DateTime.now();
	}

	public KeyzeeUserVehicle getUserVehicles()
	{
		return userVehicles;
	}

	public DateTime getCreationDate()
	{
		return creationDate;
	}

}
