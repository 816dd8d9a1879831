/*
 * Exposes only the key function of an internal key command and hides its raw command text,
 * feedback settings and button position.
 */
package be.valrania.mymove.sdk.service.pojo;

import be.valrania.mymove.sdk.enums.KeyzeeKeyFunction;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyCommand;

/**
 * Public view of a key command: only the function it performs.
 */
public final class KeyzeeVirtualKeyCommand {

    private KeyzeeKeyFunction keyFunction;

    /**
     * The function is read once here, and a null command throws NullPointerException.
     */
    public KeyzeeVirtualKeyCommand(SdkVirtualKeyCommand command) {
        this.keyFunction = command.getKeyFunction();
    }

    public KeyzeeKeyFunction getKeyFunction() {
        return keyFunction;
    }
}
