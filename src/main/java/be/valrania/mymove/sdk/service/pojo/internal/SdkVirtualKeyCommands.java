/*
 * Serializable holder of four SdkVirtualKeyCommandState values, named connected, checking in,
 * active and grace period, all set once by the constructor.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import java.io.Serializable;

/**
 * The command sets of a virtual key, one per key stage group (see SdkVirtualKey.getCommand).
 * Any of them may be null.
 */
public final class SdkVirtualKeyCommands implements Serializable {

	private static final long serialVersionUID = 4100574453745104286L;

	private SdkVirtualKeyCommandState connected;

	private SdkVirtualKeyCommandState checkingIn;

	private SdkVirtualKeyCommandState active;

	private SdkVirtualKeyCommandState gracePeriod;

	/**
	 * All four parameters share one type, so the arguments must come in the order connected,
	 * checkingIn, active, gracePeriod; a swapped pair still compiles.
	 */
	public SdkVirtualKeyCommands(SdkVirtualKeyCommandState connected, SdkVirtualKeyCommandState checkingIn,
			SdkVirtualKeyCommandState active, SdkVirtualKeyCommandState gracePeriod) {
		this.connected = connected;
		this.checkingIn = checkingIn;
		this.active = active;
		this.gracePeriod = gracePeriod;
	}

	public SdkVirtualKeyCommandState getConnected() {
		return connected;
	}

	public SdkVirtualKeyCommandState getCheckingIn() {
		return checkingIn;
	}

	public SdkVirtualKeyCommandState getActive() {
		return active;
	}

	public SdkVirtualKeyCommandState getGracePeriod() {
		return gracePeriod;
	}
}
