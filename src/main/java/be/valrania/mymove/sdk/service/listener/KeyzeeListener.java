/*
 * Completion and failure callbacks inherited by the server request listeners, each of which adds
 * its own success method.
 */
package be.valrania.mymove.sdk.service.listener;

import be.valrania.mymove.sdk.ex.State;

/**
 * Base of the listeners of a server request. onProcessDone is called first, then the outcome:
 * access denied (codes 1, 703, 1402 once a token refresh has failed) or another error.
 */
public interface KeyzeeListener {

    void onProcessDone();

    void onAccesDenied(State state);

    void onError(State state);
}
