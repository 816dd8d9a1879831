/*
 * Stateless serializable marker: instances carry no fields, so all of them serialize alike,
 * whatever was passed to the constructor.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import java.io.Serializable;

/**
 * Bluetooth block of a virtual key. The server's block is not read: the client always builds it
 * with false, and nothing reads the flag, so it is not kept.
 */
public final class SdkBluetoothParameter implements Serializable {

	private static final long serialVersionUID = 5393404932467931125L;

	public SdkBluetoothParameter(boolean flag) {
	}
}
