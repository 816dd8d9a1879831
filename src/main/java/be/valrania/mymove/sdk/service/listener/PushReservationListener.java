/*
 * Callbacks for a transaction push. Each Pair couples a reservation with its sync stage, and on
 * error the State comes with such a list, or with null when the push never ran.
 */
package be.valrania.mymove.sdk.service.listener;

import android.util.Pair;

import be.valrania.mymove.sdk.enums.KeyzeeSyncStage;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;

import java.util.List;

/**
 * Outcome of a push of the module transactions to the server; result lists each transaction
 * delivered. Not a KeyzeeListener: the push runs without one.
 */
public interface PushReservationListener {

    void onPushDone(List<Pair<KeyzeeReservation, KeyzeeSyncStage>> result);

    /**
     * result is null when the push could not run at all.
     */
    void onError(State state, List<Pair<KeyzeeReservation, KeyzeeSyncStage>> result);
}
