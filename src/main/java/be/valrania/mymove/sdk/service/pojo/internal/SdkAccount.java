/*
 * Serializable holder of an account's id and call-center number; both are set once in the
 * constructor and only read afterwards. The explicit serialVersionUID keeps stored copies readable
 * as long as the fields stay compatible.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import java.io.Serializable;

/**
 * The account (company) a user belongs to; cached on its own and reached through the user.
 */
public final class SdkAccount implements Serializable {

	private static final long serialVersionUID = 3977314316573302465L;

	private Long id;

	private String callCenterNumber;

	public SdkAccount(Long id, String callCenterNumber) {
		this.id = id;
		this.callCenterNumber = callCenterNumber;
	}

	public Long getId() {
		return id;
	}

	public String getCallCenterNumber() {
		return callCenterNumber;
	}
}
