/*
 * Mutable serializable state of one module transaction, filled in step by step through setters. A
 * new instance has id 0, null file texts, an empty image list and synch false; every transaction
 * in SdkReservationInformation starts in this state.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One step written to the module (check-in, check-out or their info): the file read before, the
 * file written, the cleaned file the next step starts from, the photos still to upload and
 * whether the step reached the server.
 */
public final class SdkTransaction implements Serializable {

	private static final long serialVersionUID = -3880925151574938571L;

	private long transactionId;

	private String fileRead;

	private String fileWrite;

	private String fileClean;

	/**
	 * The getter hands out this list itself and there is no setter, so callers add and remove
	 * pending images on it directly.
	 */
	private List<String> imageToUpload = new ArrayList<String>();

	private boolean synch;

	public long getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

	public String getFileRead() {
		return fileRead;
	}

	public void setFileRead(String fileRead) {
		this.fileRead = fileRead;
	}

	public String getFileWrite() {
		return fileWrite;
	}

	public void setFileWrite(String fileWrite) {
		this.fileWrite = fileWrite;
	}

	public String getFileClean() {
		return fileClean;
	}

	public void setFileClean(String fileClean) {
		this.fileClean = fileClean;
	}

	public List<String> getImageToUpload() {
		return imageToUpload;
	}

	public boolean isSynch() {
		return synch;
	}

	public void setSynch(boolean synch) {
		this.synch = synch;
	}
}
