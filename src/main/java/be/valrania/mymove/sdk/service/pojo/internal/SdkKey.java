/*
 * Links a reservation, its virtual key and a per-reservation information record, and tracks the
 * key's stage through check-in and check-out. The stage is derived from the reservation status on
 * first read. doChecking then moves it to a NEED_POST_CHECKING stage, and doPostChecking moves it
 * to READY or GRACE_PERIOD. getStage turns GRACE_PERIOD into OVER once the reservation expires or
 * finishes. Damages reported by modules or held by other keys are merged into the information's
 * damage list, skipping ones already present.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import be.valrania.mymove.sdk.enums.KeyzeeKeyStage;
import be.valrania.mymove.sdk.enums.KeyzeeReservationStatus;
import be.valrania.mymove.sdk.service.impl.KeyCreator;
import be.valrania.mymove.sdk.service.impl.KeyzeeKey;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;

public final class SdkKey implements Serializable {

	private static final long serialVersionUID = -3498977638881915873L;

	private KeyzeeKeyStage stage;

	private SdkVirtualKey virtualKey;

	private SdkReservation reservation;

	private SdkReservationInformation information;

	/**
	 * @param virtualKey
	 * @param reservation
	 */
	public SdkKey(SdkVirtualKey virtualKey, SdkReservation reservation) {
		this.virtualKey = virtualKey;
		this.reservation = reservation;
		// The information record is built from the reservation id, so a null reservation fails
		// here.
		this.information = new SdkReservationInformation(reservation.getId());
	}

	public SdkVirtualKey getVirtualKey() {
		return virtualKey;
	}

	/**
	 * 
	 * @param virtualKey
	 */
	public void setVirtualKey(SdkVirtualKey virtualKey) {
		this.virtualKey = virtualKey;
	}

	public SdkReservation getReservation() {
		return reservation;
	}

	public KeyzeeReservationStatus getStatus() {
		return reservation.getStatus();
	}

	public KeyzeeKeyStage getStage() {
		// The stage is derived only while it is unset, so a stage written by setStage or by the
		// checking methods is not recomputed from the status.
		if (stage == null) {
			computeStage();
		}
		// Checked on every read: once the expiration date has passed or the status is FINISHED, a
		// grace-period key becomes OVER. The new stage is stored, so it stays OVER.
		if ( KeyzeeKeyStage.GRACE_PERIOD.equals(stage) &&
			 ( reservation.isExpired() || KeyzeeReservationStatus.FINISHED.equals(reservation.getStatus()) )) {
			stage = KeyzeeKeyStage.OVER;
		}
		return stage;
	}

	/**
	 * 
	 * @param stage
	 */
	public void setStage(KeyzeeKeyStage stage) {
		this.stage = stage;
	}

	public KeyzeeKey getKey() {
		return KeyCreator.create(this);
	}

	/**
	 * @return the information
	 */
	public SdkReservationInformation getInformation() {
		return information;
	}

	/**
	 * @param information the information to set
	 */
	public void setInformation(SdkReservationInformation information) {
		this.information = information;
	}

	/**
	 * @param reservation the reservation to set
	 */
	public void setReservation(SdkReservation reservation) {
		this.reservation = reservation;
	}

	/**
	 * 
	 * @param newFile
	 * @param transactionId
	 * @param datefromModule
	 * @param damages
	 * @param isCheckIn
	 */
	public void doChecking(String newFile, long transactionId, DateTime datefromModule, List<KeyzeeDamage> damages, boolean isCheckIn) {
		// RESERVATION
		SdkReservationData realData  = reservation.getRealData();

		// INFORMATION
		SdkTransaction checkingIn = information.getCheckingIn();
		SdkTransaction checkingOut  = information.getCheckingOut();

		// Check-in records the module date as the real start and stores the transaction id and
		// written file on the check-in transaction. The same file becomes the read and clean file
		// of the check-out transaction, which the later check-out builds on.
		if ( isCheckIn ) {
			this.stage = KeyzeeKeyStage.NEED_POST_CHECKING_IN;
			
			realData.setStartDate(datefromModule);

			checkingIn .setTransactionId(transactionId);
			checkingIn .setFileWrite(newFile);

			checkingOut.setFileRead(newFile);
			checkingOut.setFileClean(newFile);
			
			mergeDamage(checkingIn, damages);
		} else {
			// Check-out records the real end date and fills only the check-out transaction; the
			// check-in data stays as it was.
			this.stage = KeyzeeKeyStage.NEED_POST_CHECKING_OUT;
			
			realData.setEndDate(datefromModule);

			checkingOut.setTransactionId(transactionId);
			checkingOut.setFileWrite(newFile);
			
			mergeDamage(checkingOut, damages);
		}
	}

	public void doPostChecking(String newFile, long transactionId, boolean isCheckIn) {
		// INFORMATION
		SdkTransaction postCheckingIn = information.getInfoIn();
		SdkTransaction postCheckingOut  = information.getInfoOut();

		// Mirrors doChecking on the info transactions. Post check-in makes the key READY and
		// passes its file to the post check-out transaction.
		if ( isCheckIn ) {
			this.stage = KeyzeeKeyStage.READY;

			postCheckingIn.setTransactionId(transactionId);
			postCheckingIn.setFileWrite(newFile);

			postCheckingOut.setFileRead(newFile);
			postCheckingOut.setFileClean(newFile);
		} else {
			// The key stays in GRACE_PERIOD until getStage sees the reservation expired or
			// finished.
			this.stage = KeyzeeKeyStage.GRACE_PERIOD;

			postCheckingOut.setTransactionId(transactionId);
			postCheckingOut.setFileWrite(newFile);
		}
	}

	/**
	 * Merging happens only when the other key's virtual key carries a damage list in its updates.
	 * The updates' damages are added first, then that key's stored information damages.
	 */
	public void mergeDamage(SdkKey key) {
		if ( key != null && key.getVirtualKey() != null ) {
			SdkVirtualKey vk = key.getVirtualKey();
			
			if ( vk.getUpdates() != null &&
				 vk.getUpdates().getDamages() != null && 
				 vk.getUpdates().getDamages().getDamages() != null) {

				mergeDamage(vk.getUpdates().getDamages().getDamages());
				mergeDamage(key.getInformation().getDamages());
				
			}
		}
	}

	/**
	 * Changes the information's damage list in place, adding each damage that contains reports as
	 * absent. Null or empty input leaves the list unchanged.
	 */
	public void mergeDamage(List<SdkDamage> damages) {
		if (damages == null || damages.isEmpty()) {
			return;
		}

		List<SdkDamage> currentDamages = information.getDamages();
		
		for (SdkDamage damage : damages) {
			if ( !currentDamages.contains(damage)) {
				currentDamages.add(damage);
			}
		}
	}

	/**
	 * Wraps each module-reported damage with this transaction's id through the single-damage
	 * overloads.
	 */
	public void mergeDamage(SdkTransaction transaction,  List<KeyzeeDamage> damages) {
		if (damages == null || damages.isEmpty()) {
			return;
		}

		for (KeyzeeDamage keyzeeDamage : damages) {
			this.mergeDamage(transaction, keyzeeDamage);
		}
	}

	/**
	 * Merge a damage reported in the transaction
	 * 
	 * @param transaction
	 * @param damage
	 */
	public void mergeDamage(SdkTransaction transaction, KeyzeeDamage damage) {
		if (damage == null) {
			return;
		}

		// The numeric transaction id becomes its decimal text, so 42 becomes "42" before it goes
		// into the SdkDamage built below.
		this.mergeDamage(String.valueOf(transaction.getTransactionId()), damage);
	}

	/**
	 * 
	 * @param transactionId
	 * @param damage
	 */
	public void mergeDamage(String transactionId, KeyzeeDamage damage) {
		if (damage == null) {
			return;
		}

		List<SdkDamage> currentDamages = information.getDamages();

		// Whether a damage reported again is skipped depends on how SdkDamage defines equals.
		SdkDamage newDamage = new SdkDamage(transactionId, damage); 
		if ( ! currentDamages.contains(newDamage) ) {
			currentDamages.add(newDamage);
		}
	}

	/**
	 * Compute the current stage of the key
	 */
	private void computeStage() {
		switch (this.getStatus()) {
		// CREATED falls through to FINISHED and PAST, so these three and READY all map to NONE.
		// IN_USE and LATE give READY, and GRACE_PERIOD keeps its name.
		case CREATED:
			// INFO: a created reservation is not ready yet
		case FINISHED:
		case PAST:
			this.stage = KeyzeeKeyStage.NONE;
			break;
		case READY:
			this.stage = KeyzeeKeyStage.NONE;
			break;

		case IN_USE:
		case LATE:
			this.stage = KeyzeeKeyStage.READY;
			break;

		case GRACE_PERIOD:
			this.stage = KeyzeeKeyStage.GRACE_PERIOD;
			break;

		default:
			this.stage =  KeyzeeKeyStage.NONE;
			break;
		}
	}

	/**
	 * Uses the same two fields as equals, with null counted as 0, so equal keys hash alike. The
	 * stage and information take no part.
	 */
	@Override
	public int hashCode() {		
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((reservation == null) ? 0 : reservation.hashCode());
		result = prime * result
				+ ((virtualKey != null) ? virtualKey.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SdkKey other = (SdkKey) obj;
		if (reservation == null) {
			if (other.reservation != null) {
				return false;
			}
		} else if (!reservation.equals(other.reservation)) {
			return false;
		}
		if (virtualKey == null) {
			if (other.virtualKey != null) {
				return false;
			}
		} else if (!virtualKey.equals(other.virtualKey)) {
			return false;
		}
		return true;
	}



}
