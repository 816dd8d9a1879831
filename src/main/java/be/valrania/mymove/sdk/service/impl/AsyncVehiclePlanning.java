/*
 * Asks the server for the booked periods of one vehicle between two dates and reports them to a
 * VehiclePlanningListener. call checks its three arguments, then repeats the request while the
 * inherited nbrOfCall stays at or below MAX_NBR_CALL, refreshing authentication after each try.
 * publishProgress then passes control to the inherited flow, whose onCorrect turns the stored
 * response into a KeyzeeVehiclePlanning.
 */
package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.api.result.RsVehiclePlanning;
import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.service.listener.VehiclePlanningListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehiclePlanning;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;

import org.joda.time.DateTime;
import org.json.JSONException;

/**
 * The booked periods of a vehicle between two dates.
 */
final class AsyncVehiclePlanning extends AsyncKeyzee<RsVehiclePlanning, VehiclePlanningListener> {
    private DateTime beginDate, endDate;
    private Long vehicleId;

    public AsyncVehiclePlanning(ServiceKeyzeeImpl service, DateTime beginDate, DateTime endDate, Long vehicleId,
                                VehiclePlanningListener listener) {
        super(service, listener);
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.vehicleId = vehicleId;
    }

    @Override
    protected void call() throws KeyzeeException, JSONException {
        // Any one of the three arguments being null refuses the call with code 20001, and no
        // request is sent.
        if (beginDate == null || endDate == null || vehicleId == null) {
            throwEx(20001);
        }
        do {
            SdkUser cacheUser = cache.getSdkUser();
            // Each pass reads the cached user again, so a retry after refreshAuthenticate goes out
            // with the refreshed user.
            response = serviceApi.getVehiclePlanning(cacheUser, beginDate, endDate, vehicleId);
            refreshAuthenticate(cacheUser);
        } while (nbrOfCall <= MAX_NBR_CALL);
        publishProgress();
    }

    @Override
    protected void onCorrect() throws KeyzeeException {
        super.onCorrect();
        RsVehiclePlanning result = response.getResult();
        // The result is always set; without the server's "result" its vehicle is null.
        if (result.getVehicle() == null) {
            onInvalidResult();
        } else if (listener != null) {
            // Everything here comes from the answer, not from the arguments: the vehicle, the
            // query dates the server returns and its scheduled events. Without a listener the
            // planning is dropped.
            listener.onVehiclePlanning(new KeyzeeVehiclePlanning(result.getVehicle(), result.getBeginQueryDate(),
                    result.getEndQueryDate(), result.getScheduledEvent()));
        }
    }
}
