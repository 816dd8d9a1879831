/*
 * A checked exception whose message is the module state's text, either "code" or "code: detail".
 * The StateModule field is transient and is lost if the exception is serialized.
 */
package be.valrania.mymove.sdk.ex;

/**
 * Failure of a Bluetooth module operation, carrying the module state.
 */
public class ModuleException extends Exception {

    private static final long serialVersionUID = -4402368187290436615L;

    private final transient StateModule state;

    public ModuleException(StateModule state) {
        // String.valueOf also handles a null state, giving the message "null".
        super(String.valueOf(state));
        this.state = state;
    }

    public StateModule getState() {
        return state;
    }
}
