package be.valrania.mymove.sdk.service.pojo.internal;

import be.valrania.mymove.sdk.enums.KeyzeeReservationStatus;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicle;

import org.joda.time.DateTime;

public final class SdkReservation extends SdkPojo {

	private static final long serialVersionUID = -6983592005116629572L;

	private DateTime expirationDate;

	private KeyzeeReservationStatus status;

	private Integer version;

	private boolean requestMileage;
	private boolean requestFuelLevel;
	private Double fuelLevelDisplayType;
	private Integer gracePeriodDuration;

	private SdkReservationData requestData;
	private SdkReservationData realData;

	private KeyzeeStation stationFrom;
	private KeyzeeStation stationTo;

	private KeyzeeVehicle vehicle;

	private String extReference;
	
	private boolean activateLocationFunctionality;
	private int bufferLocationFunctionality;

	/**
	 * @param id
	 * @param version
	 * @param requestMileage
	 * @param requestFuelLevel
	 * @param activateLocationFunctionality
	 * @param fuelLevelDisplayType
	 * @param gracePeriodDuration
	 * @param bufferLocationFunctionality
	 * @param requestData
	 * @param realData
	 * @param stationFrom
	 * @param stationTo
	 * @param vehicle
	 * @param extReference
	 */
	public SdkReservation(Long id,Integer version, 
			boolean requestMileage, boolean requestFuelLevel, 
			boolean activateLocationFunctionality,
			Double fuelLevelDisplayType,
			Integer gracePeriodDuration,			
			int bufferLocationFunctionality,
			SdkReservationData requestData, SdkReservationData realData, 
			KeyzeeStation stationFrom, KeyzeeStation stationTo, KeyzeeVehicle vehicle, 
			String extReference) {
		super(id);

		this.version = version;
		this.requestMileage = requestMileage;
		this.requestFuelLevel = requestFuelLevel;
		this.fuelLevelDisplayType = fuelLevelDisplayType;
		this.gracePeriodDuration = gracePeriodDuration;

		this.requestData = requestData;
		this.realData = realData;
		this.stationFrom = stationFrom;
		this.stationTo = stationTo;
		this.vehicle = vehicle;
		this.extReference = extReference;
		this.activateLocationFunctionality = activateLocationFunctionality;
		this.bufferLocationFunctionality = bufferLocationFunctionality;
	}

	/**
	 * @return the version
	 */
	public Integer getVersion() {
		return version;
	}

	/**
	 * @return the requestMileage
	 */
	public boolean isRequestMileage() {
		return requestMileage;
	}

	/**
	 * @return the requestFuelLevel
	 */
	public boolean isRequestFuelLevel() {
		return requestFuelLevel;
	}

	/**
	 * @return the fuelLevelDisplayType
	 */
	public Double getFuelLevelDisplayType() {
		return fuelLevelDisplayType;
	}

	/**
	 * @return the gracePeriodDuration
	 */
	public Integer getGracePeriodDuration() {
		return gracePeriodDuration;
	}

	/**
	 * @return the requestData
	 */
	public SdkReservationData getRequestData() {
		return requestData;
	}

	/**
	 * @return the realData
	 */
	public SdkReservationData getRealData() {
		return realData;
	}

	/**
	 * @param realData the realData to set
	 */
	public void setRealData(SdkReservationData realData) {
		this.realData = realData;
	}

	/**
	 * @return the stationFrom
	 */
	public KeyzeeStation getStationFrom() {
		return stationFrom;
	}

	/**
	 * @return the stationTo
	 */
	public KeyzeeStation getStationTo() {
		return stationTo;
	}

	/**
	 * @return the vehicle
	 */
	public KeyzeeVehicle getVehicle() {
		return vehicle;
	}

	/**
	 * @return the extReference
	 */
	public String getExtReference() {
		return extReference;
	}

	/**
	 * @return the expirationDate
	 */
	public DateTime getExpirationDate() {
		return expirationDate;
	}

	/**
	 * @param expirationDate
	 */
	public void setExpirationDate(DateTime expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * @return expired ?
	 */
	public boolean isExpired() {
		// Null expiration means never expired. Otherwise the result is compared against the
		// current time on each call.
		return ( expirationDate != null && expirationDate.isBeforeNow() );
	}

	/**
	 * @return the activateLocationFunctionality
	 */
	public boolean isActivateLocationFunctionality() {
		return activateLocationFunctionality;
	}

	/**
	 * @return the bufferLocationFunctionality
	 */
	public int getBufferLocationFunctionality() {
		return bufferLocationFunctionality;
	}

	/**
	 * @return the status
	 */
	public KeyzeeReservationStatus getStatus() {
		// requestData must be non-null with start and end dates whenever it is consulted.
		// gracePeriodDuration must be non-null once an actual end date exists.
		return (status != null) ?
				status :
					( realData != null && realData.getStartDate() != null ? 
						( realData.getEndDate() == null 
							? ( requestData.getEndDate().isBeforeNow() ? KeyzeeReservationStatus.LATE : KeyzeeReservationStatus.IN_USE )
							: realData.getEndDate().plusMinutes(gracePeriodDuration.intValue()).isBeforeNow() 
							  ? KeyzeeReservationStatus.FINISHED
							  : KeyzeeReservationStatus.GRACE_PERIOD) : 
						// else : NOT IN USE
						( requestData.getEndDate().isBeforeNow() ? KeyzeeReservationStatus.PAST :
							(requestData.getStartDate().isBeforeNow() ? KeyzeeReservationStatus.READY : KeyzeeReservationStatus.CREATED) 
						)
					)
				;
	}

	/* (non-Javadoc)
	 * Compare 2 SdkReservation for sorting a List
	 * 
	 * @see be.valrania.mymove.sdk.service.pojo.internal.SdkPojo#compareTo(be.valrania.mymove.sdk.service.pojo.internal.SdkPojo)
	 */
	@Override
	public int compareTo(SdkPojo pojo) {
		SdkReservation o = (SdkReservation) pojo;

		KeyzeeReservationStatus oStatus = o.getStatus();
		KeyzeeReservationStatus tStatus = this.getStatus();

		DateTime oStartDate = o.getRequestData().getStartDate();
		DateTime tStartDate = this.getRequestData().getStartDate();

		return tStatus.equals(oStatus) ? 

				// Comparaison de reservations sur la base de la begin date
				( tStartDate.compareTo(oStartDate) ) :

					// Reservation normale apres les autres Grace Period
					oStatus.equals(KeyzeeReservationStatus.GRACE_PERIOD) ?
							1 :

							// Reservation Grace Period avant les autres
							tStatus.equals(KeyzeeReservationStatus.GRACE_PERIOD) ? 
									-1 :
										tStartDate.compareTo(oStartDate);
	}

}
