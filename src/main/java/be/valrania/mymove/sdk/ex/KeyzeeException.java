/*
 * A checked exception that passes no message to Exception, so getMessage is null. The State is
 * transient, so a deserialized copy has getState() null.
 */
package be.valrania.mymove.sdk.ex;

/**
 * Failure of an SDK call, carrying the State to report.
 */
public class KeyzeeException extends Exception {

    private static final long serialVersionUID = 3208740174416457215L;

    private final transient State state;

    public KeyzeeException(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }
}
