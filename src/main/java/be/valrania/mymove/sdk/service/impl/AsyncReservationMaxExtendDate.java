/*
 * Asks the server for the latest date to which an ongoing reservation can be extended, and passes
 * that date to the listener. call() accepts only keys in IN_USE or LATE status, repeats the
 * request after re-authentication while access is denied, then publishes. The base class routes a
 * correct response to onCorrect.
 */
package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.api.result.RsReservationMaxExtendDate;
import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.listener.ReservationMaxExtendDateListener;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;

import org.json.JSONException;

final class AsyncReservationMaxExtendDate extends AsyncKeyzee<RsReservationMaxExtendDate, ReservationMaxExtendDateListener> {

  private SdkKey key;

  public AsyncReservationMaxExtendDate(ServiceKeyzeeImpl service, SdkKey key, ReservationMaxExtendDateListener listener) {
    super(service, listener);
    this.key = key;
  }

  @Override
  protected void call() throws KeyzeeException, JSONException {

    // A missing key or listener fails at once with state 20001.
    if (key == null || listener == null) {
      throwEx(20001);
    }

    switch (key.getStatus()) {
      case IN_USE:
      case LATE:
        do {
          // The user is read from the cache on each pass, so a retry uses whatever user the cache
          // holds after refreshAuthenticate.
          SdkUser cacheUser = cache.getSdkUser();
          response = serviceApi.getReservationMaxExtendDate(cacheUser, key.getReservation().getId());
          refreshAuthenticate(cacheUser);
        } while (nbrOfCall <= MAX_NBR_CALL);
        publishProgress();
        break;
      default:
        // Any other status ends with state 20200.
        throw new KeyzeeException(new State(20200));
    }
  }

  @Override
  protected void onCorrect() throws KeyzeeException {
    // Stores any refreshed token before the result is reported.
    super.onCorrect();

    RsReservationMaxExtendDate result = response.getResult();
    if ( result != null && result.getMaxEntendDate() != null)
    {
      if (listener != null) {
        listener.onAvailableTimeForExtend(result.getMaxEntendDate());
      }
    }
    else
    {
      // A result without a date is reported as state 20002.
      onInvalidResult();
    }
  }
}
