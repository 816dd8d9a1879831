/*
 * Fetches the user's stations and hands the listener a sorted list that cannot be changed.
 */
package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.api.result.RsUserStations;
import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.service.listener.UserStationsListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStation;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * The stations of the user.
 */
final class AsyncUserStations extends AsyncKeyzee<RsUserStations, UserStationsListener> {

    public AsyncUserStations(ServiceKeyzeeImpl service, UserStationsListener listener) {
        super(service, listener);
    }

    @Override
    protected void call() throws KeyzeeException, JSONException {
        do {
            SdkUser cacheUser = cache.getSdkUser();
            response = serviceApi.getUserStations(cacheUser);
            // The user is read from the cache again on each pass, so a retry uses whatever the
            // cache holds after refreshAuthenticate.
            refreshAuthenticate(cacheUser);
        } while (nbrOfCall <= MAX_NBR_CALL);
        publishProgress();
    }

    @Override
    protected void onCorrect() throws KeyzeeException {
        super.onCorrect();
        RsUserStations result = response.getResult();
        // A missing result and a missing station map are both treated as an invalid result.
        if (result == null || result.getStations() == null) {
            onInvalidResult();
        } else if (listener != null) {
            // The map values are copied into a new list, so sorting leaves the response's map
            // untouched. The order is the natural order of KeyzeeStation.
            List<KeyzeeStation> stations = new ArrayList<KeyzeeStation>(result.getStations().values());
            Collections.sort(stations);
            listener.onStations(Collections.unmodifiableList(stations));
        }
    }
}
