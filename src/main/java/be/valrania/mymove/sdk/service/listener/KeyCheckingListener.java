/*
 * Three outcomes of a check: success with the key and its new damages, a refused stage change with
 * the key, or a module error as StateModule.
 */
package be.valrania.mymove.sdk.service.listener;

import be.valrania.mymove.sdk.ex.StateModule;
import be.valrania.mymove.sdk.service.impl.KeyzeeKey;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;

import java.util.List;

/**
 * Outcome of a check-in or check-out on the module.
 */
public interface KeyCheckingListener {

    /**
     * newDamages are the damages declared during the check.
     */
    void onChecking(KeyzeeKey key, List<KeyzeeDamage> newDamages);

    void onInvalidStageChange(KeyzeeKey key);

    void onError(StateModule state);
}
