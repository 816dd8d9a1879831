/*
 * Serializable group of key commands for one stage, stored as the constructor receives them, with
 * no setters. The key function list is kept by reference, so changes the caller makes to it after
 * construction show through getKeyFunctions.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import java.io.Serializable;
import java.util.List;

/**
 * The commands of one key stage: sent when the stage begins, when it ends, and the key
 * functions offered meanwhile. Begin and ending may be null.
 */
public final class SdkVirtualKeyCommandState implements Serializable {

	private static final long serialVersionUID = -5306806431979592232L;

	private SdkVirtualKeyCommand begin;

	private SdkVirtualKeyCommand ending;

	private List<SdkVirtualKeyCommand> keyFunctions;

	public SdkVirtualKeyCommandState(SdkVirtualKeyCommand begin, SdkVirtualKeyCommand ending, List<SdkVirtualKeyCommand> keyFunctions) {
		this.begin = begin;
		this.ending = ending;
		this.keyFunctions = keyFunctions;
	}

	public SdkVirtualKeyCommand getBegin() {
		return begin;
	}

	public SdkVirtualKeyCommand getEnding() {
		return ending;
	}

	public List<SdkVirtualKeyCommand> getKeyFunctions() {
		return keyFunctions;
	}
}
