/*
 * Books a vehicle assignation for a time span on a background task and reports the result. call()
 * checks the inputs and sends the request in a loop, callUpdate() routes error code 2 to the
 * user's existing reservation and code 3 to a set of alternatives, and onCorrect merges the new
 * key into local data before notifying the listener.
 */
package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.api.result.RsCreateBooking;
import be.valrania.mymove.sdk.api.result.RsUserVehicles;
import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.service.listener.CreateReservationListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeAssignation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUserVehicle;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicle;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;
import be.valrania.mymove.sdk.utils.KeyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;

final class AsyncCreateReservation extends AsyncKeyzee<RsCreateBooking, CreateReservationListener> {
    private DateTime beginDate, endDate;
    private Long assignationId;
    private boolean alternative, findAlternative;
    private String extReference;

    public AsyncCreateReservation(ServiceKeyzeeImpl service, DateTime beginDate,
                                  DateTime endDate, Long assignationId, boolean alternative,
                                  boolean findAlternative, String extReference,
                                  CreateReservationListener listener) {
        super(service, listener);
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.assignationId = assignationId;
        this.alternative = alternative;
        this.findAlternative = findAlternative;
        this.extReference = extReference;
    }

    @Override
    protected void call() throws KeyzeeException, JSONException {
        // Missing dates or a missing assignation id are reported with state 20001.
        if (beginDate == null || endDate == null || assignationId == null) {
            throwEx(20001);
        }

        SdkUser cacheUser;
        // Same retry loop as the other tasks: the user is re-read from the cache on each pass, and
        // the loop runs until nbrOfCall passes MAX_NBR_CALL.
        do {
            cacheUser = cache.getSdkUser();
            response = serviceApi.createReservation(cacheUser, beginDate, endDate, assignationId, alternative, findAlternative, extReference);
            refreshAuthenticate(cacheUser);
        } while (nbrOfCall <= MAX_NBR_CALL);
        publishProgress();
    }

    @Override
    protected void callUpdate() throws KeyzeeException {
        if (response.isCorrect()) {
            onCorrect();
        } else {
            // Codes not handled here go to the base class handling.
            switch (this.stateServer.getErrorCode()) {
                case 2: // Pas possible, l'utilisateur a déjà une réservation
                    OnUserAlreadyHasReservation();
                    break;

                case 3: // Demande de réservation pour un véhicule non disponible
                    OnVehicleNotAvailable();
                    break;

                default:
                    super.callUpdate();
                    break;
            }
        }
    }

    /**
     * Erreur 2
     */
    private void OnUserAlreadyHasReservation() {
        RsCreateBooking res = response.getResult();
        // The existing reservation is taken from the key in the result; a result without a key or
        // reservation is invalid.
        if (res == null || res.getKey() == null || res.getKey().getReservation() == null) {
            onInvalidResult();
        } else if (listener != null) {
            listener.OnUserAlreadyHasReservation(stateServer, KeyUtils.extractReservationFromKey(res.getKey()));
        }
    }

    /**
     * Erreur 3
     */
    private void OnVehicleNotAvailable() {
        RsCreateBooking res = response.getResult();
        if (res == null || res.getAlternative() == null) {
            onInvalidResult();
        } else if (listener != null) {
            RsUserVehicles bean = res.getAlternative();

            // Creation des vehicules
            List<KeyzeeStation> stations = new ArrayList<>(bean.getStations().values());
            Collections.sort(stations);
            List<KeyzeeVehicle> vehicles = new ArrayList<>(bean.getVehicle().values());
            Collections.sort(vehicles);

            List<KeyzeeAssignation> assignations = bean.getAssignation();
            Collections.sort(assignations);
            // The three sorted lists are wrapped read-only before going to the listener.
            KeyzeeUserVehicle userAlternative = new KeyzeeUserVehicle(
                    Collections.unmodifiableList(stations),
                    Collections.unmodifiableList(vehicles),
                    Collections.unmodifiableList(assignations)
            );
            listener.OnVehicleNotAvailable(stateServer, userAlternative);
        }
    }


    @Override
    protected void onCorrect() throws KeyzeeException {
        super.onCorrect();

        // Extraction de la reservation
        RsCreateBooking res = response.getResult();
        // key is read only when res is non-null, so the combined check below cannot fail on a null
        // result.
        SdkKey key = res != null ? res.getKey() : null;
        if (res == null || key == null || key.getReservation() == null) {
            onInvalidResult();
        } else {
            // The merged key returned by mergeReservation replaces the server one, and the
            // reservation sent to the listener is extracted from it.
            key = mergeReservation(key, true);

            if (listener != null) {
                listener.onCreate(KeyUtils.extractReservationFromKey(key));
            }
        }
    }

}
