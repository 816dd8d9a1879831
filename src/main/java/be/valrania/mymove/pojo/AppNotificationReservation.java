/*
 * Serializable record of reminder state for one booking: its id plus four independent flags, each
 * stored and returned exactly as set.
 */
package be.valrania.mymove.pojo;

import java.io.Serializable;

public class AppNotificationReservation implements Serializable
{

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 8699101717918829487L;

	/**
	 * Boxed, so it may be null when no booking is set.
	 */
	private Long			bookingId;
	private boolean		notifBeforeMin;
	private boolean		notifAfterMin;
	private boolean		notifAfterHours;
	private boolean		notifAfterExpired;

	public Long getBookingId()
	{
		return bookingId;
	}

	public void setBookingId(Long bookingId)
	{
		this.bookingId = bookingId;
	}

	public boolean isNotifBeforeMin()
	{
		return notifBeforeMin;
	}

	public void setNotifBeforeMin(boolean notifBeforeMin)
	{
		this.notifBeforeMin = notifBeforeMin;
	}

	public boolean isNotifAfterMin()
	{
		return notifAfterMin;
	}

	public void setNotifAfterMin(boolean notifAfterMin)
	{
		this.notifAfterMin = notifAfterMin;
	}

	public boolean isNotifAfterHours()
	{
		return notifAfterHours;
	}

	public void setNotifAfterHours(boolean notifAfterHours)
	{
		this.notifAfterHours = notifAfterHours;
	}

	public boolean isNotifAfterExpired()
	{
		return notifAfterExpired;
	}

	public void setNotifAfterExpired(boolean notifAfterExpired)
	{
		this.notifAfterExpired = notifAfterExpired;
	}

}
