/*
 * Fetches every key of the user from the server and merges them into the cache. It then drops the
 * cached keys that are no longer on the server and reports the merged keys to the listener.
 */
package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.api.result.RsUpdatedKeys;
import be.valrania.mymove.sdk.enums.KeyzeeKeyStage;
import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.service.listener.PullReservationsListener;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;
import be.valrania.mymove.sdk.utils.KeyUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Pulls every key of the user and merges it into the cache. The server sends all the keys the
 * device should hold, so a cached key it no longer sends is dropped, unless it has been used
 * (stage other than NONE) and may still have data to push.
 */
final class AsyncPullKeys extends AsyncKeyzee<RsUpdatedKeys, PullReservationsListener> {

    public AsyncPullKeys(ServiceKeyzeeImpl service, PullReservationsListener listener) {
        super(service, listener);
    }

    @Override
    protected void call() throws KeyzeeException, JSONException {
        do {
            SdkUser cacheUser = cache.getSdkUser();
            response = serviceApi.updatedKeys(cacheUser);
            refreshAuthenticate(cacheUser);
        } while (nbrOfCall <= MAX_NBR_CALL);
        publishProgress();
    }

    @Override
    protected void onCorrect() throws KeyzeeException {
        super.onCorrect();
        List<SdkKey> serverKeys = response.getResult().getKeys();
        // The ids are collected before the merge, so the removal below compares against exactly
        // what the server sent.
        Set<Long> serverIds = new HashSet<Long>();
        for (SdkKey serverKey : serverKeys) {
            serverIds.add(serverKey.getReservation().getId());
        }
        List<SdkKey> keys = mergeReservation(serverKeys);

        // mergeReservation has saved what it merged; the keys are saved again only when some are dropped.
        if (cache.getSdkKeys().values().removeIf(cacheKey -> !serverIds.contains(cacheKey.getReservation().getId())
                && KeyzeeKeyStage.NONE.equals(cacheKey.getStage()))) {
            service.saveKeys();
        }

        if (listener != null) {
            // Only the keys sent by the server are reported. Used keys that were kept in the cache
            // are left out.
            listener.onPullReservation(KeyUtils.extractReservationsFromKeys(keys));
        }
    }
}
