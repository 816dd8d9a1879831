/*
 * Fetches the key of one reservation from the server and merges it into the local cache. The
 * listener then receives the reservation taken from the merged key.
 */
package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.api.result.RsUpdatedKey;
import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.service.listener.PullReservationListener;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;
import be.valrania.mymove.sdk.utils.KeyUtils;

import org.json.JSONException;

/**
 * Pulls one key from the server and merges it into the cache.
 */
final class AsyncPullKey extends AsyncKeyzee<RsUpdatedKey, PullReservationListener> {
    private Long reservationId;

    public AsyncPullKey(ServiceKeyzeeImpl service, Long reservationId, PullReservationListener listener) {
        super(service, listener);
        this.reservationId = reservationId;
    }

    @Override
    protected void call() throws KeyzeeException, JSONException {
        if (reservationId == null) {
            // A missing id stops the task with code 20001 before any server call.
            throwEx(20001);
        }
        do {
            // The user is read from the cache again on each pass, so a retry uses whatever the
            // cache holds after refreshAuthenticate. The loop ends only once nbrOfCall is above
            // MAX_NBR_CALL.
            SdkUser cacheUser = cache.getSdkUser();
            response = serviceApi.updatedKey(cacheUser, reservationId);
            refreshAuthenticate(cacheUser);
        } while (nbrOfCall <= MAX_NBR_CALL);
        publishProgress();
    }

    @Override
    protected void onCorrect() throws KeyzeeException {
        super.onCorrect();
        SdkKey key = response.getResult().getKey();
        if (key == null || key.getReservation() == null) {
            // A response with no key, or with a key that has no reservation, is treated as an
            // invalid result and nothing is merged.
            onInvalidResult();
        } else {
            // The listener gets the reservation of the key returned by mergeReservation, not of
            // the raw server key.
            key = mergeReservation(key);
            if (listener != null) {
                listener.onPullReservation(KeyUtils.extractReservationFromKey(key));
            }
        }
    }
}
