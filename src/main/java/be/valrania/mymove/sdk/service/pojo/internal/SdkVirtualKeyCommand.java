/*
 * Extends the raw command with the key function it triggers and an integer button position, both
 * fixed at construction, so one object carries everything needed to send the command and place its
 * button.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import be.valrania.mymove.sdk.enums.KeyzeeKeyFunction;

/**
 * A module command of the virtual key: the key function it performs and the button slot it
 * takes on the key screen.
 */
public final class SdkVirtualKeyCommand extends SdkCommand {

	private static final long serialVersionUID = 2829880011624738004L;

	private KeyzeeKeyFunction keyFunction;

	private int position;

	public SdkVirtualKeyCommand(String command, int nbrCommand, boolean waitForFeedback, KeyzeeKeyFunction keyFunction, int position) {
		super(command, nbrCommand, waitForFeedback);
		this.keyFunction = keyFunction;
		this.position = position;
	}

	public KeyzeeKeyFunction getKeyFunction() {
		return keyFunction;
	}

	public int getPosition() {
		return position;
	}
}
