/*
 * Serializable value carrying a raw command text, a count and a feedback flag, all fixed at
 * construction. It is not final because SdkVirtualKeyCommand extends it with a key function and a
 * button position.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import java.io.Serializable;

/**
 * A raw module command, with the number of feedback lines to read when feedback is awaited.
 */
public class SdkCommand implements Serializable {

	private static final long serialVersionUID = -7000237431563390702L;

	private String command;

	private int nbrCommand;

	private boolean waitForFeedback;

	public SdkCommand(String command, int nbrCommand, boolean waitForFeedback) {
		this.command = command;
		this.nbrCommand = nbrCommand;
		this.waitForFeedback = waitForFeedback;
	}

	public String getCommand() {
		return command;
	}

	public int getNbrCommand() {
		return nbrCommand;
	}

	public boolean getWaitForFeedback() {
		return waitForFeedback;
	}
}
