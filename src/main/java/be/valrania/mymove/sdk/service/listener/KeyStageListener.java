/*
 * Gets the key after its stage changed, the key when the change was refused, or a module error.
 */
package be.valrania.mymove.sdk.service.listener;

import be.valrania.mymove.sdk.ex.StateModule;
import be.valrania.mymove.sdk.service.impl.KeyzeeKey;

/**
 * Outcome of a post check-in or post check-out on the module.
 */
public interface KeyStageListener {

    void onStageChange(KeyzeeKey key);

    void onInvalidStageChange(KeyzeeKey key);

    void onError(StateModule state);
}
