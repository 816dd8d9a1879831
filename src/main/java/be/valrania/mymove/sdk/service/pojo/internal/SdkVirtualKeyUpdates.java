/*
 * Serializable pair of two server update parts, one wrapping a damage list and one wrapping the
 * last uploaded transaction id, both fixed at construction. A reader reaches the list through
 * getDamages().getDamages() and the id through getTransactions().getLastUploadedTransaction(),
 * after checking each part for null.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import java.io.Serializable;

/**
 * What changed on the server for the key's vehicle: its damages and the last module
 * transaction it received. Either may be null.
 */
public final class SdkVirtualKeyUpdates implements Serializable {

	private static final long serialVersionUID = -1741716640549300153L;

	private SdkVirtualKeyModificationDamage damages;

	private SdkVirtualKeyModificationTransaction transactions;

	public SdkVirtualKeyUpdates(SdkVirtualKeyModificationDamage damages, SdkVirtualKeyModificationTransaction transactions) {
		this.damages = damages;
		this.transactions = transactions;
	}

	public SdkVirtualKeyModificationDamage getDamages() {
		return damages;
	}

	public SdkVirtualKeyModificationTransaction getTransactions() {
		return transactions;
	}
}
