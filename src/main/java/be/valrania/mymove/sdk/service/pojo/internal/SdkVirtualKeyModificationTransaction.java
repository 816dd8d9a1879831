/*
 * Serializable wrapper of a single text fixed by the constructor. Because the id is kept as text,
 * any numeric comparison with a long transaction id needs parsing first, e.g. "42" becomes 42.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import java.io.Serializable;

public final class SdkVirtualKeyModificationTransaction implements Serializable {

	private static final long serialVersionUID = -5658460335071062436L;

	/** Id (decimal text) of the last module transaction the server received for the vehicle. */
	private String lastUploadedTransaction;

	public SdkVirtualKeyModificationTransaction(String lastUploadedTransaction) {
		this.lastUploadedTransaction = lastUploadedTransaction;
	}

	public String getLastUploadedTransaction() {
		return lastUploadedTransaction;
	}
}
