/*
 * Serializable bundle of seven texts that the phone uses to reach and open a module; all are set
 * in one constructor and only read afterwards.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import java.io.Serializable;

/**
 * What the phone needs to reach and open the module: its Bluetooth address and PIN, the nonce
 * and digest of the authentication, and the validity window as yyyyMMddHHmm texts.
 */
public final class SdkKeySecurity implements Serializable {

	private static final long serialVersionUID = -8117043658104542164L;

	private String broadcastId;

	private String macAdress;

	private String pairingCode;

	private String nonce;

	private String digest;

	/**
	 * Twelve characters in the yyyyMMddHHmm layout, like end, and kept as text rather than parsed.
	 */
	private String start;

	private String end;

	/**
	 * All seven parameters are Strings, so callers must keep this exact order; swapping two of
	 * them still compiles and stores the values under the wrong names.
	 */
	public SdkKeySecurity(String broadcastId, String macAdress, String pairingCode, String nonce, String digest, String start, String end) {
		this.broadcastId = broadcastId;
		this.macAdress = macAdress;
		this.pairingCode = pairingCode;
		this.nonce = nonce;
		this.digest = digest;
		this.start = start;
		this.end = end;
	}

	public String getBroadcastId() {
		return broadcastId;
	}

	public String getMacAdress() {
		return macAdress;
	}

	public String getPairingCode() {
		return pairingCode;
	}

	public String getNonce() {
		return nonce;
	}

	public String getDigest() {
		return digest;
	}

	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}
}
