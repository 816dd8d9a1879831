/*
 * Cancels the reservation behind a key on a background task and removes it locally once the server
 * confirms.
 */
package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.listener.CancelReservationListener;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;

import org.json.JSONException;

/**
 * Permet d'annuler une réservation
 */
final class AsyncCancelKey extends AsyncKeyzee<Void, CancelReservationListener> {
    private SdkKey key;

    public AsyncCancelKey(ServiceKeyzeeImpl service, SdkKey key, CancelReservationListener listener) {
        super(service, listener);
        this.key = key;
    }

    @Override
    protected void call() throws KeyzeeException, JSONException {
        // Only keys in CREATED or READY status may be cancelled; any other status throws state
        // 20200 before any server call.
        switch (key.getStatus()) {
            case CREATED:
            case READY:
                break;
            default:
                throw new KeyzeeException(new State(20200));
        }
        SdkUser cacheUser;
        // The cancel request repeats until nbrOfCall exceeds MAX_NBR_CALL, re-reading the cached
        // user on each pass; nothing in this body changes the counter, so leaving the loop relies
        // on the calls inside it.
        do {
            cacheUser = cache.getSdkUser();
            response = serviceApi.cancelReservation(cacheUser, key.getReservation().getId());
            refreshAuthenticate(cacheUser);
        } while (nbrOfCall <= MAX_NBR_CALL);
        publishProgress();
    }

    @Override
    protected void onCorrect() throws KeyzeeException {
        super.onCorrect();
        service.removeReservation(key.getReservation().getId());

        if (listener != null) {
            listener.onCancelReservation();
        }
    }

}
