/*
 * Immutable pair of a State and an exception flag. Both constructors end in the second one; the
 * first builds the State from a code and a message.
 */
package be.valrania.mymove.sdk.api.pojo;

import be.valrania.mymove.sdk.ex.State;

/**
 * "serverError" of the response envelope; error 0 means success.
 */
public class ServerError {

    private final State state;
    private final boolean exception;

    public ServerError(int error, String message, boolean exception) {
        this(new State(error, message), exception);
    }

    public ServerError(State state, boolean exception) {
        this.state = state;
        this.exception = exception;
    }

    public State getState() {
        return state;
    }
}
