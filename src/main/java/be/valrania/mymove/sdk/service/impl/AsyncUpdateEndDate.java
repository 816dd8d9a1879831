/*
 * Asks the server to move the end date of an ongoing reservation and gives the updated key to the
 * listener. call() works only for IN_USE or LATE keys, and repeats the request after
 * re-authentication while access is denied, then publishes. onCorrect merges the returned key into
 * the key cache before reporting it.
 */
package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.api.result.RsUpdatedKey;
import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.listener.ReservationUpdateEndDateListener;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;

import org.joda.time.DateTime;
import org.json.JSONException;

final class AsyncUpdateEndDate extends AsyncKeyzee<RsUpdatedKey, ReservationUpdateEndDateListener> {
  private DateTime newEndDate;
  private SdkKey key;

  public AsyncUpdateEndDate(ServiceKeyzeeImpl service, SdkKey key, DateTime newEndDate, ReservationUpdateEndDateListener listener) {
    super(service, listener);
    this.newEndDate = newEndDate;
    this.key = key;
  }

  @Override
  protected void call() throws KeyzeeException, JSONException {

    // Fails with state 20001 when the key or the listener is missing.
    if (key == null || listener == null) {
      throwEx(20001);
    }

    switch (key.getStatus()) {
      case IN_USE:
      case LATE:

        // Same retry loop as the other calls: at most three requests, with the cached user read
        // again on each pass.
        do {
          SdkUser cacheUser = cache.getSdkUser();
          response = serviceApi.updateEndDate(cacheUser, key.getReservation().getId(), newEndDate);
          refreshAuthenticate(cacheUser);
        } while (nbrOfCall <= MAX_NBR_CALL);

        publishProgress();
        break;
      default:
        // Any other status fails with state 20200.
        throw new KeyzeeException(new State(20200));
    }
  }


  @Override
  protected void onCorrect() throws KeyzeeException {


    RsUpdatedKey result = response.getResult();
    if (result != null && result.getKey() != null && result.getKey().getReservation() != null )
    {

      // key is replaced by the entry returned by mergeReservation, so the listener sees the merged
      // key. A returned key without a virtual key is kept as the server sent it.
      key = mergeReservation(result.getKey());
      if (listener != null) {

        listener.OnUpdateEndDateListener(key.getKey());
      }
    }
    else
    {
      // A result that lacks the key or its reservation is reported as state 20002.
      onInvalidResult();
    }
  }
}
