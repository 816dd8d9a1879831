/*
 * Reports completion or a module error for a key function, naming the function each time, so one
 * listener can tell several calls apart.
 */
package be.valrania.mymove.sdk.service.listener;

import be.valrania.mymove.sdk.enums.KeyzeeKeyFunction;
import be.valrania.mymove.sdk.ex.StateModule;

/**
 * Outcome of a key function (lock, unlock...) sent to the module.
 */
public interface KeyFunctionListener {

    void onFunctionDone(KeyzeeKeyFunction function);

    void onError(KeyzeeKeyFunction function, StateModule state);
}
