/*
 * The HTTP layer fills it: setEntity stores the body and setState records a failure. Callers test
 * isCorrect before reading the entity. Any setState call marks the result as failed, even with
 * code 0, because it makes state non-null.
 */
package be.valrania.mymove.sdk.api;

import be.valrania.mymove.sdk.ex.State;

/**
 * Transport result of one HTTP call: the body on success, or the State of the failure.
 */
public class OperationService<T> {

    private T entity;
    private State state;

    /**
     * True while no failure state has been set.
     */
    public boolean isCorrect() {
        return state == null;
    }

    public T getEntity() {
        return entity;
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }

    public State getState() {
        return state;
    }

    public void setState(int code) {
        this.state = new State(code);
    }

    /**
     * The exception text becomes the state message.
     */
    public void setState(int code, Exception e) {
        // e must not be null. Its toString, normally the class name followed by the message,
        // becomes the state text.
        this.state = new State(code, e.toString());
    }
}
