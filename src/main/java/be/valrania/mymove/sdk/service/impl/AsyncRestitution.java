/*
 * Returns the vehicle of a reservation remotely, sending the phone's coordinates. On success, the
 * reservation is removed from the cache and the listener is told.
 */
package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.service.listener.ReservationRestitutionListener;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;

import org.json.JSONException;

/**
 * Returns the vehicle of a reservation without the Bluetooth check-out, at the phone's position.
 * As with a cancellation, the reservation is then removed from the cache.
 */
final class AsyncRestitution extends AsyncKeyzee<Void, ReservationRestitutionListener> {
    private SdkKey key;
    /**
     * Boxed values, so a missing position is passed through as null.
     */
    private Double longitude, latitude;

    public AsyncRestitution(ServiceKeyzeeImpl service, SdkKey key, Double longitude, Double latitude,
                            ReservationRestitutionListener listener) {
        super(service, listener);
        this.key = key;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    @Override
    protected void call() throws KeyzeeException, JSONException {
        if (key == null) {
            // A missing key stops the task with code 20001 before any server call.
            throwEx(20001);
        }
        do {
            SdkUser cacheUser = cache.getSdkUser();
            // The user is read from the cache again on each pass, so a retry uses whatever the
            // cache holds after refreshAuthenticate.
            response = serviceApi.remoteRestitution(cacheUser, key.getReservation().getId(), longitude, latitude);
            refreshAuthenticate(cacheUser);
        } while (nbrOfCall <= MAX_NBR_CALL);
        publishProgress();
    }

    @Override
    protected void onCorrect() throws KeyzeeException {
        super.onCorrect();
        // The reservation is removed only after the server answered correctly, so a failed return
        // keeps it in the cache.
        service.removeReservation(key.getReservation().getId());
        if (listener != null) {
            listener.onRestitutionDone();
        }
    }
}
