/*
 * Fetches the stations, vehicles and assignations the user may book. It sorts each group and gives
 * the listener one KeyzeeUserVehicle made of three lists that cannot be changed.
 */
package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.api.result.RsUserVehicles;
import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.service.listener.UserVehiclesListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeAssignation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUserVehicle;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicle;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * The stations, vehicles and assignations the user may book.
 */
final class AsyncUserVehicles extends AsyncKeyzee<RsUserVehicles, UserVehiclesListener> {

    public AsyncUserVehicles(ServiceKeyzeeImpl service, UserVehiclesListener listener) {
        super(service, listener);
    }

    @Override
    protected void call() throws KeyzeeException, JSONException {
        do {
            SdkUser cacheUser = cache.getSdkUser();
            response = serviceApi.getUserVehicles(cacheUser);
            // The user is read from the cache again on each pass, so a retry uses whatever the
            // cache holds after refreshAuthenticate.
            refreshAuthenticate(cacheUser);
        } while (nbrOfCall <= MAX_NBR_CALL);
        publishProgress();
    }

    @Override
    protected void onCorrect() throws KeyzeeException {
        super.onCorrect();
        RsUserVehicles bean = response.getResult();
        // Only a missing result is treated as invalid; the maps and the list inside it are used as
        // they come.
        if (bean == null) {
            onInvalidResult();
        } else if (listener != null) {
            // Stations and vehicles come from maps, so they are copied into lists before being
            // sorted in their natural order.
            List<KeyzeeStation> stations = new ArrayList<KeyzeeStation>(bean.getStations().values());
            Collections.sort(stations);
            List<KeyzeeVehicle> vehicles = new ArrayList<KeyzeeVehicle>(bean.getVehicle().values());
            Collections.sort(vehicles);
            List<KeyzeeAssignation> assignations = bean.getAssignation();
            // The assignations are not copied, so this sorts the response's own list in place. The
            // unmodifiable view below wraps that same list.
            Collections.sort(assignations);
            listener.onVehicle(new KeyzeeUserVehicle(Collections.unmodifiableList(stations),
                    Collections.unmodifiableList(vehicles), Collections.unmodifiableList(assignations)));
        }
    }
}
