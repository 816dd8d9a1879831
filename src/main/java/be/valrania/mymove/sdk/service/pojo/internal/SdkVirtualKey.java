/*
 * Bundles a key's security data, pending updates, command sets and Bluetooth settings. The update
 * data is read by SdkKey when it merges damages between keys. getCommand maps a key stage to the
 * command set valid in that stage.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import be.valrania.mymove.sdk.enums.KeyzeeKeyStage;

import java.io.Serializable;

public final class SdkVirtualKey implements Serializable {

	private static final long serialVersionUID = -6688130141359459898L;

	private SdkKeySecurity securities;

	private SdkVirtualKeyUpdates updates;

	private SdkVirtualKeyCommands commands;

	private SdkBluetoothParameter bluetoothParameter;

	/**
	 * @param securities
	 * @param updates
	 * @param commands
	 * @param bluetoothParameter
	 */
	public SdkVirtualKey(SdkKeySecurity securities, SdkVirtualKeyUpdates updates, SdkVirtualKeyCommands commands, SdkBluetoothParameter bluetoothParameter) {
		super();
		this.securities = securities;
		this.updates = updates;
		this.commands = commands;
		this.bluetoothParameter = bluetoothParameter;
	}

	/**
	 * @return the securities
	 */
	public SdkKeySecurity getSecurities() {
		return securities;
	}

	/**
	 * @return the updates
	 */
	public SdkVirtualKeyUpdates getUpdates() {
		return updates;
	}

	/**
	 * @return the commands
	 */
	public SdkVirtualKeyCommands getCommands() {
		return commands;
	}

	/**
	 * Before and after each post-checking step the same set applies. NEED_POST_CHECKING_IN and
	 * READY both get the active set, NEED_POST_CHECKING_OUT and GRACE_PERIOD both get the
	 * grace-period set, and NONE gets the connected set. Any other stage, such as OVER, returns
	 * null, as do missing commands or a null stage.
	 */
	public SdkVirtualKeyCommandState getCommand(KeyzeeKeyStage stage) {
		if ( commands == null || stage == null) {
			return null;
		}
		switch (stage) {
		case NEED_CHECKING_IN:
			return commands.getCheckingIn();
		case NEED_POST_CHECKING_IN:
			return commands.getActive();
		case READY:
			return commands.getActive();
		case NEED_POST_CHECKING_OUT:
			return commands.getGracePeriod();
		case GRACE_PERIOD:
			return commands.getGracePeriod();
		case NONE:
			return commands.getConnected();
		default:
			return null;
		}
	}

	/**
	 * @return the bluetoothParameter
	 */
	public SdkBluetoothParameter getBluetoothParameter() {
		return bluetoothParameter;
	}


}
