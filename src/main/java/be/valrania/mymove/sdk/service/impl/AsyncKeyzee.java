/*
 * Runs one server call per task off the UI thread and reports its result to a listener on the UI
 * thread. onPreExecute creates the shared response and reads the Bluetooth address. A subclass's
 * call() fills response and must call publishProgress itself; doInBackground turns any thrown
 * exception into an error state and publishes that instead. onProgressUpdate then routes the
 * response through callUpdate to onCorrect, onAccesDenied or onError. refreshAuthenticate and
 * nbrOfCall let subclasses repeat a call after re-authenticating, and mergeReservation folds
 * server keys into the cached keys.
 */
package be.valrania.mymove.sdk.service.impl;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import be.valrania.mymove.sdk.api.pojo.ServerDeviceDetails;
import be.valrania.mymove.sdk.api.pojo.ServerError;
import be.valrania.mymove.sdk.api.pojo.ServerToken;
import be.valrania.mymove.sdk.api.pojo.ServerUser;
import be.valrania.mymove.sdk.api.result.Response;
import be.valrania.mymove.sdk.api.result.RsAuthentification;
import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.ServiceApi;
import be.valrania.mymove.sdk.service.listener.KeyzeeListener;
import be.valrania.mymove.sdk.service.pojo.PojoConverter;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkReservationData;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;
import be.valrania.mymove.sdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

abstract class AsyncKeyzee<E, F extends KeyzeeListener> extends AsyncTask<Void, Integer, Void> {

  private static final String TAG = "ASYNC_KEYZEE";
  /**
   * Upper bound for nbrOfCall in the subclasses' retry loops. With it at 2, a request is sent at
   * most three times and re-authentication happens at most twice.
   */
  protected static final int   MAX_NBR_CALL   = 2;

  protected F                  listener;
  protected Response<E>        response;
  protected ServiceKeyzeeImpl  service;
  protected CacheHandler       cache;
  protected ServiceApi         serviceApi;
  protected State              stateServer;
  /**
   * Counts the passes through refreshAuthenticate for this task, and is set past MAX_NBR_CALL to
   * end a retry loop.
   */
  protected byte               nbrOfCall;
  /**
   * Set in onPreExecute, null when the device has no Bluetooth adapter, and sent with each
   * authentication.
   */
  private String btmacAdress;

  public AsyncKeyzee(ServiceKeyzeeImpl service, F listener) {
    this.listener = listener;
    this.service = service;
    cache = CacheHandler.getInstance(service);
    serviceApi = new ServiceApiImpl();
  }

  @Override
  protected Void doInBackground(Void... params) {
    try
    {
      // On success call() must publish progress itself; only the failure paths below publish here.
      call();
    }
    catch (KeyzeeException e)
    {
      setError(e, response, e.getState());
      publishProgress();
    }
    catch (Exception e)
    {
      // Any exception other than KeyzeeException is reported with the generic state 20000.
      setError(e, response, 20000);
      publishProgress();
    }
    return null;
  }

  @Override
  protected void onProgressUpdate(Integer... values) {
    super.onProgressUpdate(values);

    if (listener != null)
    {
      // The listener gets onProcessDone before the result, whatever the outcome.
      listener.onProcessDone();
    }

    if ( response != null && response.getServerError() != null)
    {
      // Kept in stateServer so that callUpdate and onAccesDenied can read the state of this
      // response.
      stateServer = response.getServerError().getState();
      try
      {
        callUpdate();
      }
      catch (KeyzeeException e)
      {
        onError(e.getState());
      }
    }
    else
    {
      onInvalidResult();
    }
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    btmacAdress = adapter != null ? adapter.getAddress() : null;
    // Created here, on the UI thread before doInBackground runs, so call() and setError always
    // have a response to write to.
    response = new Response<E>();

  }
  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
  }

  protected abstract void call() throws KeyzeeException, JSONException;

  protected Response<RsAuthentification> userFromServer(String token, String login, String password, String secretResponse,
    Long userCurrentTcId, SdkUser userConnected) throws KeyzeeException, JSONException {
    // Sends the given credentials together with the SDK parameters, the device language, the
    // Bluetooth address, and the OS release, manufacturer and model.
    return serviceApi.authenticate(token, login, password, SdkParameter.apiKey, Locale.getDefault().getLanguage(),
      SdkParameter.appUuid, SdkParameter.deviceUuid, SdkParameter.sdkVersion, SdkParameter.appVersion, userCurrentTcId, secretResponse,
      btmacAdress, Build.VERSION.RELEASE, Build.MANUFACTURER,Build.MODEL);
  }

  /**
   * Called after each request in a retry loop. Example with MAX_NBR_CALL 2: on the first pass
   * nbrOfCall becomes 1, and a denied response leads to re-authentication and another request. On
   * the third pass nbrOfCall is 3, so the else branch runs and the loop ends. A response that was
   * not denied goes to the else branch at once.
   */
  protected void refreshAuthenticate( SdkUser cacheUser) throws KeyzeeException, JSONException {

    nbrOfCall++;
    if ( !checkAccess() && nbrOfCall <= MAX_NBR_CALL ){

      Response<RsAuthentification> responseAuthenticate = userFromServer(cacheUser.getTokenValue(), cacheUser.getLogin(),
        cacheUser.getPassword(), null, null, cacheUser);

      if (responseAuthenticate.isCorrect()){

        RsAuthentification result = responseAuthenticate.getResult();
        if (result != null && result.getUser() != null && result.getPropertiesUpdate() != null)
        {
          // The re-authenticated user is saved before the device check, so the new token is kept
          // even when that check throws.
          initUser(cacheUser.getTokenValue(), cacheUser.getLogin(), cacheUser.getPassword(), result.getUser(), result.getToken());

          boolean otherDeviceDetectedSince = userUserAnotherDeviceSince(cacheUser, result.getDeviceDetails());
          // Example: a cached change count of 2 and a server count of 3 give true, and the call
          // ends with state 20300 thrown out to doInBackground.
          if (otherDeviceDetectedSince) {
            nbrOfCall = MAX_NBR_CALL;
            throwEx(20300);
          }
        }
      }
    }
    else
    {
      // Pushes the counter above MAX_NBR_CALL so that a loop testing nbrOfCall <= MAX_NBR_CALL
      // stops.
      nbrOfCall = MAX_NBR_CALL + 1;
    }
  }

  protected void initUser( String token, String login,String password, ServerUser serverUser, ServerToken serverToken) throws JSONException, KeyzeeException {
    SdkUser newUserConnected = PojoConverter.convert(serverUser, serverToken);
    newUserConnected.setLogin(token);
    newUserConnected.setLogin(login);
    newUserConnected.setPassword(password);

    service.initUser(newUserConnected, true);
    service.saveUser();
  }

  protected void callUpdate() throws KeyzeeException {
    if (response.isCorrect())
    {
      try
      {
        onCorrect();
      }
      catch (KeyzeeException e)
      {

        // A failure while handling a correct response is passed to the listener as an error and
        // not thrown on.
        onError(e.getState());
      }
    }
    else
    {
      // Codes 1, 703 and 1402 go to onAccesDenied, the same set that checkAccess treats as denied;
      // every other failure goes to onError.
      switch (stateServer.getErrorCode()) {
        case 1:
        case 703:
        case 1402:
          onAccesDenied();
          break;
        default:
          onError(stateServer);
          break;
      }
    }
  }

  /**
   * A failure to store the refreshed token is only logged, so subclasses that call super.onCorrect
   * still report their result.
   */
  protected void onCorrect()  throws KeyzeeException{
    try
    {
      if ( response.getToken() != null)
      {
        service.refreshToken(PojoConverter.convert(response.getToken()));
      }
    }
    catch (KeyzeeException e)
    {
      LogUtils.addException(e);
    }
  }

  /**
   * Returns false for error codes 1, 703 and 1402 and true for any other code. When the response
   * has no server error, it reports 20002 through onInvalidResult and returns false.
   */
  protected boolean checkAccess() {
    boolean access = false;
    if ( response != null && response.getServerError() != null)
    {
      switch (response.getServerError().getState().getErrorCode())
      {
        case 1:
        case 703:
        case 1402:
          break;
        default:
          access = true;
          break;
      }
    }
    else
    {
      onInvalidResult();
    }
    return access;

  }

  protected void onAccesDenied() {
    if (listener != null)
    {
      listener.onAccesDenied(stateServer);
    }
  }

  protected void onInvalidResult() {
    onError(new State(20002));
  }

   protected void onError(State state) {
    if (listener != null)
    {
      listener.onError(state);
    }
  }

  protected void setError(Response<?>  response, int error) {
    setError(null, response, error);
  }

  protected void setError(Exception e, Response<?> response, int error)
  {
    setError(e, response, new State(error));
  }

  /**
   * Logs the exception message, or the state message when there is no exception, then stores the
   * state in the response. The second ServerError argument records whether an exception caused it.
   */
  protected void setError(Exception e, Response<?> response, State state)
  {
    if ( e != null)
    {
      LogUtils.addException(e);
      Log.e(TAG, (e.getMessage() != null) ?e.getMessage():e.toString());
    }
    else if ( state != null)
    {
      Log.e(TAG, state.getMessage());
    }
    response.setServerError(new ServerError(state, e != null));
  }

  /**
   * Merges every server key and saves the key cache once more when the list is not empty. The
   * returned list holds the merged objects in server order.
   */
  List<SdkKey> mergeReservation(List<SdkKey> serverkeys) throws KeyzeeException
  {
    List<SdkKey> keyUpdated = new ArrayList<SdkKey>();
    for (SdkKey serverkey : serverkeys) {
      keyUpdated.add(mergeReservation(serverkey, false));
    }
    if ( !keyUpdated.isEmpty() )
    {
      service.saveKeys();
    }
    return keyUpdated;
  }

  SdkKey mergeReservation(SdkKey serverkey) throws KeyzeeException
  {
    return mergeReservation(serverkey, true);
  }

  /**
   * A key without a virtual key is returned as it came, and the cache is left alone. Otherwise the
   * key is matched by reservation id, and a cached key whose version is not newer takes the server
   * reservation and virtual key. For example, a cached version of 3 merges with a server version
   * of 3 or 4, while a cached 5 against a server 4 is kept as it is. The cached object is
   * returned, so callers hold the cache entry rather than the server copy.
   */
  SdkKey mergeReservation(SdkKey serverkey, boolean save) throws KeyzeeException
  {

    Map<Long, SdkKey> cacheKeys = cache.getSdkKeys();

    if ( serverkey.getVirtualKey() != null ) {
      // Fusion de la reservation avec celle de la memoire si elle exite sinon on l ajoute
      Long serverKeyId = serverkey.getReservation().getId();
      if( cacheKeys.containsKey(serverKeyId) ) {
        SdkKey cacheKey = cacheKeys.get(serverKeyId);
        if (cacheKey.getReservation().getVersion().intValue() <= serverkey.getReservation().getVersion().intValue()) {
          cacheKey.mergeDamage(serverkey);

          // The real dates are read before setReservation replaces the reservation, so that they
          // can be set back onto the new one afterwards.
          SdkReservationData realCacheData = cacheKey.getReservation().getRealData();
          SdkReservationData realServerData = serverkey.getReservation().getRealData();

          // La date de debut venant du checkin ne peut etre ecraser
          if (realCacheData.getStartDate() == null) {
            realCacheData.setStartDate(realServerData.getStartDate());
          }

          // As with the start date, a real end date already in the cache is never replaced by the
          // server's.
          if (realCacheData.getEndDate() == null) {
            realCacheData.setEndDate(realServerData.getEndDate());
          }
          cacheKey.setReservation(serverkey.getReservation());
          cacheKey.setVirtualKey(serverkey.getVirtualKey());

          cacheKey.getReservation().setRealData(realCacheData);

          // Once both real dates are known, the key's stage is cleared.
          if (realCacheData.getStartDate() != null && realCacheData.getEndDate() != null  ){
            cacheKey.setStage(null);
          }
        }
      } else {
        serverkey.mergeDamage(serverkey);
        cacheKeys.put(serverKeyId, serverkey);
      }
      service.saveKeys();
      serverkey = cacheKeys.get(serverKeyId);
    }
    return serverkey;
  }


  /**
   * True only when the user and both change counts are present and the counts differ.
   */
  protected boolean userUserAnotherDeviceSince(SdkUser user, ServerDeviceDetails deviceDetails)
  {
    return ( deviceDetails != null && user != null && user.getDeviceChangeCount() != null && deviceDetails.getDeviceChangeCount() != null && !user.getDeviceChangeCount().equals(deviceDetails.getDeviceChangeCount()) );

  }


  /**
   * Returns true for a null or empty string, so a true result means there is no value.
   */
  protected boolean check(String string) {
    return string == null || string.length() == 0;
  }
  protected void throwEx(int errorCode) throws KeyzeeException {
    throwEx(new State(errorCode));
  }

  protected void throwEx(int errorCode, String message) throws KeyzeeException {
    throwEx(new State(errorCode, message));
  }

  /**
   * Always throws, so a caller such as call() stops at its throwEx line.
   */
  protected void throwEx(State state) throws KeyzeeException {
    throw new KeyzeeException(state);
  }

}
