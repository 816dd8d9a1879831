/*
 * Serializable holder of a reservation's start and end dates, distance and fuel consumption. The
 * dates have setters and can change after construction; distance and fuel consumption are fixed by
 * the constructor.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Requested or real course of a reservation. Built empty when the server sends no data; the
 * real dates are then filled in by check-in and check-out.
 */
public final class SdkReservationData implements Serializable {

	private static final long serialVersionUID = 6151735309036530349L;

	private DateTime startDate;

	private DateTime endDate;

	private Double distance;

	private Double fuelConsumption;

	/**
	 * Every field stays null here, so callers must test the dates before using them.
	 */
	public SdkReservationData() {
	}

	public SdkReservationData(DateTime startDate, DateTime endDate, Double distance, Double fuelConsumption) {
		this.startDate = startDate;
		this.endDate = endDate;
		this.distance = distance;
		this.fuelConsumption = fuelConsumption;
	}

	public DateTime getStartDate() {
		return startDate;
	}

	public void setStartDate(DateTime startDate) {
		this.startDate = startDate;
	}

	public DateTime getEndDate() {
		return endDate;
	}

	public void setEndDate(DateTime endDate) {
		this.endDate = endDate;
	}
}
