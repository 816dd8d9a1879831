/*
 * Groups, per reservation, the check-in, check-out and two info transactions together with a
 * mutable damage list. Each transaction starts as an empty SdkTransaction, so the getters never
 * return null unless setInfoIn is given null. Callers change the transactions and the list in
 * place through the returned references.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the phone did with the module for one reservation: its four transactions and the
 * damages known for it.
 */
public final class SdkReservationInformation implements Serializable {

	private static final long serialVersionUID = 2519622410468311504L;

	private long reservationId;

	private SdkTransaction checkingIn = new SdkTransaction();

	private SdkTransaction checkingOut = new SdkTransaction();

	private SdkTransaction infoIn = new SdkTransaction();

	private SdkTransaction infoOut = new SdkTransaction();

	private List<SdkDamage> damages = new ArrayList<SdkDamage>();

	public SdkReservationInformation(Long reservationId) {
		// The Long is unboxed into a long field, so a null id throws NullPointerException.
		this.reservationId = reservationId;
	}

	public long getReservationId() {
		return reservationId;
	}

	public SdkTransaction getCheckingIn() {
		return checkingIn;
	}

	public SdkTransaction getCheckingOut() {
		return checkingOut;
	}

	public SdkTransaction getInfoIn() {
		return infoIn;
	}

	public void setInfoIn(SdkTransaction infoIn) {
		this.infoIn = infoIn;
	}

	public SdkTransaction getInfoOut() {
		return infoOut;
	}

	public List<SdkDamage> getDamages() {
		return damages;
	}
}
