/*
 * Pushes the offline check-in and check-out records of a list of keys to the server, with at most
 * one push running at a time. run starts a task only when none is running; otherwise it just
 * points the running task at the new listener. call() hands each key in turn to process, which
 * sends the key's four transactions one after another through callServer and records each step
 * done in pushResult. The first failure is kept in response. callUpdate then clears the running
 * instance, saves the keys and reports pushResult.
 */
package be.valrania.mymove.sdk.service.impl;

import android.graphics.Bitmap;
import android.util.Pair;

import be.valrania.mymove.sdk.api.result.Response;
import be.valrania.mymove.sdk.enums.KeyzeeKeyStage;
import be.valrania.mymove.sdk.enums.KeyzeeReservationStatus;
import be.valrania.mymove.sdk.enums.KeyzeeSyncStage;
import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.listener.KeyzeeListener;
import be.valrania.mymove.sdk.service.listener.PushReservationListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkReservationInformation;
import be.valrania.mymove.sdk.service.pojo.internal.SdkTransaction;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;
import be.valrania.mymove.sdk.utils.KeyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

final class AsyncPushKey extends AsyncKeyzee<Void, KeyzeeListener> {
  /**
   * The task now running, or null. It is cleared in callUpdate so that the next run can start a
   * new push.
   */
  private static AsyncPushKey        instance;
  /**
   * This class keeps its own listener, because the base class is given null and never notifies a
   * listener for this task.
   */
  private PushReservationListener    listener;
  private List<Pair<KeyzeeReservation, KeyzeeSyncStage>> pushResult;
  private List<SdkKey> keys;

  public static void run(ServiceKeyzeeImpl service, PushReservationListener listener, List<SdkKey> keys) {
    if (instance == null) {
      instance = new AsyncPushKey(service, listener, keys);
      instance.execute();
    } else {
      // The keys passed in this case are ignored, and the caller gets the result of the push
      // already running.
      instance.listener = listener;
    }
  }

  private AsyncPushKey(ServiceKeyzeeImpl service, PushReservationListener listener, List<SdkKey> keys) {
    super(service, null);
    this.keys = keys;
    this.listener = listener;
    this.pushResult = new ArrayList<Pair<KeyzeeReservation, KeyzeeSyncStage>>();
  }

  @Override
  protected void call() throws KeyzeeException, JSONException {
    for (int i = 0; i < keys.size(); i++ ) {
      SdkKey key = keys.get(i);
      if( key.getStatus().equals(KeyzeeReservationStatus.PAST)) {
        // The key is removed from the list given to run, and i is stepped back so that the next
        // key is not skipped.
        keys.remove(i--);
      }
      else
      {
        process(key);
      }
    }
    publishProgress();
  }

  @Override
  protected void onProgressUpdate(Integer... values) {
    // Replaces the base handling, so the result always goes through callUpdate, even when response
    // carries no server error.
    try {
      callUpdate();
    } catch (KeyzeeException e) {
      if (listener != null) {
        listener.onError(e.getState(), null);
      }
    }
  }

  @Override
  protected void callUpdate() throws KeyzeeException {

    instance = null;
    if ( !pushResult.isEmpty() )
    {
      // Keys are saved only when at least one step was pushed, because callServer marks
      // transactions as synced and trims their image lists in place.
      cache.saveSdkKeys();
    }
    if (response != null && response.isCorrect()) {

      if (listener != null) {
        listener.onPushDone(pushResult);
      }
    }
    else
    {
      // On failure the listener still gets the steps already done, so it can tell which
      // reservations were partly pushed.
      stateServer = response != null ? response.getServerError().getState() : null;
      if (listener != null) {
        listener.onError(stateServer, pushResult);
      }
    }

  }

  /**
   * Steps run in order: checking-in, info-in, checking-out, info-out. callServer returns null for
   * a step already synced, true when it was pushed and false otherwise, and the chain goes on
   * after null or true and stops at the first false. Example: checking-in already synced, info-in
   * pushed and checking-out failed gives one POST_CHECKING_IN_DONE entry; info-out is not tried
   * and the reservation is kept.
   */
  private void process(SdkKey key) {
    try {
      KeyzeeReservation reservation = KeyUtils.extractReservationFromKey(key);
      Long id = reservation.getId();
      SdkReservationInformation information = key.getInformation();
      Boolean result = callServer(information.getCheckingIn(), id, true, true);
      if (result != null && result) {
        // ArrayList.add returns true, so result stays true and the chain goes on.
        result = pushResult.add(new Pair<KeyzeeReservation, KeyzeeSyncStage>(reservation, KeyzeeSyncStage.CHECKING_IN_DONE));
      }
      if (result == null || result) {
        result = callServer(information.getInfoIn(), id, true, false);
        if (result != null && result) {
          result = pushResult.add(new Pair<KeyzeeReservation, KeyzeeSyncStage>(reservation, KeyzeeSyncStage.POST_CHECKING_IN_DONE));
        }

        if (result == null || result) {
          result = callServer(information.getCheckingOut(), id, false, true);
          if (result != null && result) {
            result = pushResult.add(new Pair<KeyzeeReservation, KeyzeeSyncStage>(reservation, KeyzeeSyncStage.CHECKING_OUT_DONE));
          }

          if (result == null || result) {
            result = callServer(information.getInfoOut(), id, false, false);
            if (result != null && result) {
              result = pushResult.add(new Pair<KeyzeeReservation, KeyzeeSyncStage>(reservation, KeyzeeSyncStage.POST_CHECKING_OUT_DONE));
            }

            if(result == null || result){
              // A key at stage OVER is removed from the service only once all four steps are
              // synced.
              if (KeyzeeKeyStage.OVER.equals(key.getStage())) {
                service.removeReservation(id);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      // An exception ends the work on this key only, and call() goes on with the next key.
      System.out.println(e);
      // The first failure is the one reported.
      if (response.isCorrect()) {
        setError(e, response, e instanceof KeyzeeException ? ((KeyzeeException) e).getState() : new State(20000));
      }
    }

  }

  /**
   * isCheckIn and isState pick the step: true/true is checking-in, true/false info-in, false/true
   * checking-out and false/false info-out.
   */
  private Boolean callServer(SdkTransaction checking, long reservationId, boolean isCheckIn, boolean isState) throws JSONException, KeyzeeException {
    Boolean result = null;
    if (!checking.isSynch()) {
      result = false;
      // With no file to write, the step stays unsynced and false is returned.
      if (!check(checking.getFileWrite())) {

        SdkUser sdkUser = cache.getSdkUser();
        List<String> imageToUpload = checking.getImageToUpload();
        for (int i = 0; i < imageToUpload.size(); i++) {
          String imagePath = imageToUpload.get(i);
          Bitmap loadBitMap = CacheHandler.getInstance(service).loadBitMap(imagePath);

          if (loadBitMap != null) {
            Response<Void> resultPush = serviceApi.pushImage(sdkUser, imagePath, loadBitMap);
            if (resultPush.isCorrect()) {
              // Uploaded images and images whose bitmap cannot be loaded both leave the list, so a
              // later push retries only the uploads that failed.
              imageToUpload.remove(i--);
            } else if (response.isCorrect()) {
              response = resultPush;
            }
          }
          else
          {
            imageToUpload.remove(i--);
          }
        }

        // The transaction is sent only once every image has left the list; otherwise the step
        // stays false.
        if (imageToUpload.isEmpty()) {
          Response<Void> resultTransaction = serviceApi.pushTransaction(sdkUser, checking, reservationId, isCheckIn, isState);
          result = resultTransaction.isCorrect();
          if (result) {
            checking.setSynch(true);
          }
          // A later key pushed well does not hide a failed one.
          if (response.isCorrect()) {
            response = resultTransaction;
          }
        }
      }
    }
    return result;
  }

}
