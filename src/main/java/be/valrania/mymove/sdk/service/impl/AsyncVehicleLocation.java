/*
 * Asks the server for the last known position of a reservation's vehicle and reports it to a
 * VehicleLocationListener. call rejects a missing key, then repeats the request while the
 * inherited nbrOfCall stays at or below MAX_NBR_CALL, refreshing authentication after each try.
 * publishProgress then hands the response to the inherited flow, and onCorrect reads the answer
 * from the inherited response field.
 */
package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.api.result.RsVehicleLocation;
import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.service.listener.VehicleLocationListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicleLocation;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;

import org.json.JSONException;

/**
 * Last known position of the vehicle of a reservation.
 */
final class AsyncVehicleLocation extends AsyncKeyzee<RsVehicleLocation, VehicleLocationListener> {
    private SdkKey key;

    public AsyncVehicleLocation(ServiceKeyzeeImpl service, SdkKey key, VehicleLocationListener listener) {
        super(service, listener);
        this.key = key;
    }

    @Override
    protected void call() throws KeyzeeException, JSONException {
        // A null key, as ServiceKeyzeeImpl passes when the reservation is not cached, is refused
        // with code 20001 before any request is sent.
        if (key == null) {
            throwEx(20001);
        }
        do {
            SdkUser cacheUser = cache.getSdkUser();
            // The user is read from the cache on every pass, so a retry uses whatever user the
            // previous refreshAuthenticate left there.
            response = serviceApi.getVehicleLocation(cacheUser, key.getReservation().getId());
            refreshAuthenticate(cacheUser);
        } while (nbrOfCall <= MAX_NBR_CALL);
        publishProgress();
    }

    @Override
    protected void onCorrect() throws KeyzeeException {
        super.onCorrect();
        RsVehicleLocation result = response.getResult();
        // The result is always set; without the server's "result" its date is null.
        if (result.getInformationDate() == null) {
            onInvalidResult();
        } else if (listener != null) {
            // Only the coordinates come from the answer; the vehicle is taken from the cached
            // reservation of the key. Without a listener the location is dropped.
            listener.onVehicleLocation(new KeyzeeVehicleLocation(key.getReservation().getVehicle(),
                    result.getLatitude(), result.getLongitude()));
        }
    }
}
