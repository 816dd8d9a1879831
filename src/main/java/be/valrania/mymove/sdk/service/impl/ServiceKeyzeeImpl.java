/*
 * Android bound Service that is the SDK's entry point. A client binds, calls
 * KeyzeeBinder.getService to set the parameters and create the cache and the API, then uses the
 * public methods. Server work is done by creating one Async* task per call and executing it, and
 * the task reports to the caller's listener. Module work goes through the single keyBluetooth
 * session. The fixed bluetoothListener forwards Bluetooth events to delegatedListener during a
 * connection phase and otherwise treats a disconnection as the end of the session. Keys are looked
 * up in the cache by reservation id through sdkKey.
 */
package be.valrania.mymove.sdk.service.impl;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;

import be.valrania.mymove.sdk.enums.KeyzeeEnvironment;
import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.KeyBluetooth;
import be.valrania.mymove.sdk.service.ServiceApi;
import be.valrania.mymove.sdk.service.ServiceKeyzee;
import be.valrania.mymove.sdk.service.ServiceNetwork;
import be.valrania.mymove.sdk.service.bluetooth.handler.DeviceHandler;
import be.valrania.mymove.sdk.service.listener.AuthenticateListener;
import be.valrania.mymove.sdk.service.listener.BluetoothConnectionListener;
import be.valrania.mymove.sdk.service.listener.CancelReservationListener;
import be.valrania.mymove.sdk.service.listener.ConnectionListener;
import be.valrania.mymove.sdk.service.listener.CreateReservationListener;
import be.valrania.mymove.sdk.service.listener.DisconnectionListener;
import be.valrania.mymove.sdk.service.listener.KeyCheckingListener;
import be.valrania.mymove.sdk.service.listener.KeyFunctionListener;
import be.valrania.mymove.sdk.service.listener.KeyLocationListener;
import be.valrania.mymove.sdk.service.listener.KeyStageListener;
import be.valrania.mymove.sdk.service.listener.PullReservationListener;
import be.valrania.mymove.sdk.service.listener.PullReservationsListener;
import be.valrania.mymove.sdk.service.listener.PushReservationListener;
import be.valrania.mymove.sdk.service.listener.ReservationMaxExtendDateListener;
import be.valrania.mymove.sdk.service.listener.ReservationRestitutionListener;
import be.valrania.mymove.sdk.service.listener.ReservationUpdateEndDateListener;
import be.valrania.mymove.sdk.service.listener.ResetPasswordListener;
import be.valrania.mymove.sdk.service.listener.SecretQuestionListener;
import be.valrania.mymove.sdk.service.listener.UpdateReservationListener;
import be.valrania.mymove.sdk.service.listener.UserStationsListener;
import be.valrania.mymove.sdk.service.listener.UserVehiclesListener;
import be.valrania.mymove.sdk.service.listener.VehicleLocationListener;
import be.valrania.mymove.sdk.service.listener.VehiclePlanningListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions;
import be.valrania.mymove.sdk.service.pojo.KeyzeeFaq;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeTermsAndConditions;
import be.valrania.mymove.sdk.service.pojo.KeyzeeToken;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUser;
import be.valrania.mymove.sdk.service.pojo.internal.SdkAccount;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyCommand;
import be.valrania.mymove.sdk.utils.KeyUtils;
import be.valrania.mymove.sdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The SDK service: holds the signed-in user and his keys (CacheHandler), runs the server calls as
 * Async* tasks and drives the Bluetooth connection of one key at a time (KeyBluetoothImpl).
 * Usable once KeyzeeBinder.getService has run.
 */
public class ServiceKeyzeeImpl extends Service implements ServiceKeyzee {

    /**
     * One constant id, so every startForeground call uses the same notification id.
     */
    private static final int FOREGROUND_ID = 1;

    /**
     * The same binder is returned to every client; as an inner class it reaches this service
     * instance.
     */
    private final IBinder binder = new KeyzeeBinder();
    /**
     * cache and api stay null until getService first runs. Methods that use them before that throw
     * NullPointerException, isAuthenticated included.
     */
    private CacheHandler cache;
    private ServiceApi api;

    /** Connection of the key in use, null without a module session. */
    private KeyBluetooth keyBluetooth;
    /**
     * Told once when the module link drops outside a connection phase; cleared by
     * endModuleSession.
     */
    private DisconnectionListener disconnectionListener;
    /** The connection phase running, which gets the Bluetooth events. */
    private BluetoothConnectionListener delegatedListener;

    /**
     * A single instance is registered in onCreate and removed by the same reference in onDestroy.
     * Adapter and connect events are dropped while no phase is delegated.
     */
    private final BluetoothConnectionListener bluetoothListener = new BluetoothConnectionListener() {

        @Override
        public void onAdapterOn() {
            if (delegatedListener != null) {
                delegatedListener.onAdapterOn();
            }
        }

        @Override
        public void onAdapterOff() {
            if (delegatedListener != null) {
                delegatedListener.onAdapterOff();
            }
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            if (delegatedListener != null) {
                delegatedListener.onDeviceConnected(device);
            }
        }

        /**
         * Outside the connection phases the module link of the connected key is lost: the session
         * ends and the disconnection listener is told.
         */
        @Override
        public void onDeviceDisconnected(DeviceHandler handler) {
            if (delegatedListener != null) {
                delegatedListener.onDeviceDisconnected(handler);
            } else if (keyBluetooth != null) {
                // The key and listener are copied first because endModuleSession clears both
                // fields.
                SdkKey key = keyBluetooth.getKey();
                DisconnectionListener listener = disconnectionListener;
                endModuleSession();
                // A session without a key ends silently.
                if (listener != null && key != null) {
                    listener.onDisconnection(KeyUtils.extractReservationFromKey(key));
                }
            }
        }
    };

    public class KeyzeeBinder extends Binder {

        /**
         * Sets the SDK parameters, which must precede the first use of the cache and of the server
         * calls, and hands the service back.
         */
        public ServiceKeyzee getService(String apiKey, KeyzeeEnvironment env) {
            // Runs on every call, so a later bind can set new parameters.
            SdkParameter.init(ServiceKeyzeeImpl.this, apiKey, env);
            // The cache and the ServiceApiImpl are created only on the first call; later calls
            // reuse them.
            if (cache == null) {
                cache = CacheHandler.getInstance(ServiceKeyzeeImpl.this);
                api = new ServiceApiImpl();
            }
            return ServiceKeyzeeImpl.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The network and Bluetooth helpers get this service as their context before the listener
        // is registered.
        ServiceNetwork.init(this);
        ServiceBluetoothConnection.init(this);
        ServiceBluetoothConnection.setListener(bluetoothListener);
        // Keys built after this point act through this instance.
        KeyCreator.setService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The module connection is closed and the foreground notification removed before the
        // Bluetooth listener is unregistered.
        endModuleSession();
        ServiceBluetoothConnection.removeMe(bluetoothListener);
        KeyCreator.setService(null);
        super.onDestroy();
    }

    // ---------------------------------------------------------------- authentication

    @Override
    public void authenticate(String username, String password, AuthenticateListener authenticateListener) {
        // No secret answer and no terms id.
        new AsyncAuthenticate(this, username, password, null, null, authenticateListener).execute();
    }

    @Override
    public void authenticate(String username, String password, KeyzeeTermsAndConditions keyzeeTermsAndConditions,
            AuthenticateListener authenticateListener) {
        // keyzeeTermsAndConditions must not be null, since its id is read here.
        new AsyncAuthenticate(this, username, password, null, keyzeeTermsAndConditions.getId(), authenticateListener).execute();
    }

    /**
     * The third argument is the answer to the secret question (Login passes it there).
     */
    @Override
    public void authenticate(String username, String password, String secretResponse, AuthenticateListener authenticateListener) {
        new AsyncAuthenticate(this, username, password, secretResponse, null, authenticateListener).execute();
    }

    @Override
    public void authenticateToken(String tokenId, AuthenticateListener authenticateListener) {
        // The token form uses the constructor without a password; both nulls mean no secret answer
        // and no terms id.
        new AsyncAuthenticate(this, tokenId, null, null, authenticateListener).execute();
    }

    @Override
    public void authenticateToken(String tokenId, KeyzeeTermsAndConditions keyzeeTermsAndConditions,
            AuthenticateListener authenticateListener) {
        new AsyncAuthenticate(this, tokenId, null, keyzeeTermsAndConditions.getId(), authenticateListener).execute();
    }

    /**
     * As authenticate(login, password, secretResponse, listener): the second argument is the
     * answer to the secret question.
     */
    @Override
    public void authenticateToken(String tokenId, String secretResponse, AuthenticateListener authenticateListener) {
        new AsyncAuthenticate(this, tokenId, secretResponse, null, authenticateListener).execute();
    }

    @Override
    public State authenticateSdk(String username, String password) {
        // With changeToken true, a running session is always replaced.
        return authenticateSdk(username, password, true);
    }

    /**
     * Signs in without the server, with the user stored by an earlier login (callers pass login
     * and password). State 0 when the stored password matches, 1 otherwise. With changeToken
     * false a running session is kept as it is.
     */
    @Override
    public State authenticateSdk(String username, String password, boolean changeToken) {
        SdkUser user = cache.getUser(username);
        // The comparison is exact and case-sensitive. An unknown login or a null password returns
        // 1 and leaves any running session untouched.
        if (user == null || password == null || !password.equals(user.getPassword())) {
            return new State(1);
        }
        if (changeToken || !isAuthenticated()) {
            // Any module session and the cached data of the previous session go first, so initUser
            // loads this user's keys from disk.
            endUserSession();
            initUser(user, true);
        }
        return new State(0);
    }

    /**
     * Replaces the password stored for the offline sign-in of that user.
     */
    @Override
    public void resetCredentials(String username, String newPassword) {
        SdkUser user = cache.getUser(username);
        // An unknown login changes nothing. A failed save is only logged, and the caller gets no
        // error.
        if (user != null) {
            user.setPassword(newPassword);
            try {
                cache.saveSdkUser(user);
            } catch (KeyzeeException e) {
                LogUtils.addException(e);
            }
        }
    }

    @Override
    public void getUserSecretQuestion(String username, SecretQuestionListener secretQuestionListener) {
        new AsyncSecretQuestion(this, username, secretQuestionListener).execute();
    }

    @Override
    public void resetPassword(String username, String answer, ResetPasswordListener resetPasswordListener) {
        new AsyncResetPassword(this, username, answer, resetPasswordListener).execute();
    }

    // ---------------------------------------------------------------- session

    /**
     * Makes the user the signed-in one. With loadCache, his keys, damage definitions and FAQ are
     * read from disk when none are in memory (a new session).
     */
    void initUser(SdkUser user, boolean loadCache) {
        // user.getUser() must not be null, because the account comes from it.
        SdkAccount account = user.getUser().getAccount();
        // A user new from the server keeps the device change count stored at its last login, which
        // the authentication compares with the server's to tell whether another device was used since.
        SdkUser stored = loadCache && user.getDeviceChangeCount() == null ? cache.getUser(user.getLogin()) : null;
        if (stored != null) {
            user.setDeviceChangeCount(stored.getDeviceChangeCount());
        }
        // User and account are set before the keys are read, since the keys, damage definitions
        // and FAQ are read for that user and account.
        cache.setSdkUser(user);
        cache.setSdkAccount(account);
        // When keys are already in memory, as after a token sign-in within a running session, they
        // are kept and nothing is reread.
        if (loadCache && cache.getSdkKeys() == null) {
            Map<Long, SdkKey> keys = cache.getSdkKeys(user);
            // With nothing on disk the map is empty rather than null, which removeReservation and
            // the other key lookups rely on.
            cache.setSdkKeys(keys != null ? keys : new HashMap<Long, SdkKey>());
            cache.setSdkDamageDefinitions(cache.getSdkDamageDefinitions(user, account));
            cache.setSdkFaqs(cache.getSdkFaqs(user, account));
        }
    }

    void saveUser() throws KeyzeeException {
        // Requires a signed-in user; both the user and the account are written each time.
        cache.saveSdkUser(cache.getSdkUser());
        cache.saveSdkAccount(cache.getSdkAccount());
    }

    void refreshToken(KeyzeeToken token) throws KeyzeeException {
        SdkUser user = cache.getSdkUser();
        // With no one signed in the token is dropped and nothing is saved.
        if (user != null) {
            user.setToken(token);
            saveUser();
        }
    }

    @Override
    public void resetToken(String tokenId) {
        try {
            // Failures are only logged; the caller is not told.
            refreshToken(new KeyzeeToken(tokenId));
        } catch (KeyzeeException e) {
            LogUtils.addException(e);
        }
    }

    @Override
    public KeyzeeToken getToken() {
        SdkUser user = cache.getSdkUser();
        return user == null ? null : user.getToken();
    }

    @Override
    public KeyzeeUser getAuthenticatedUser() {
        SdkUser user = cache.getSdkUser();
        return user == null ? null : user.getUser();
    }

    @Override
    public boolean isAuthenticated() {
        // This only checks that a user is cached; the token is not checked.
        return cache.getSdkUser() != null;
    }

    /**
     * Ends the module session and forgets the signed-in user; what is on disk stays for the next
     * sign-in.
     */
    @Override
    public void endUserSession() {
        endModuleSession();
        cache.clear();
    }

    @Override
    public void endModuleSession() {
        KeyBluetooth connection = keyBluetooth;
        // The fields are cleared before close(). If closing leads to onDeviceDisconnected, that
        // handler finds no session and no listener, so nothing is reported and this method is not
        // entered again.
        keyBluetooth = null;
        delegatedListener = null;
        disconnectionListener = null;
        if (connection != null) {
            connection.close();
        }
        // This also runs without a session; any foreground notification is removed.
        stopForeground(true);
    }

    /**
     * Deletes the user's stored keys; the session goes on with none.
     */
    @Override
    public boolean cleanKeyCache() {
        boolean cleaned = cache.cleanKeyCache(cache.getSdkUser());
        // Only when the disk copy was removed are the in-memory keys replaced by an empty map;
        // otherwise both stay as they were.
        if (cleaned) {
            cache.setSdkKeys(new HashMap<Long, SdkKey>());
        }
        return cleaned;
    }

    @Override
    public List<KeyzeeFaq> getFaqs() {
        return cache.getSdkFaqs();
    }

    @Override
    public KeyzeeDamageDefinitions getDamageDefinitions() {
        return cache.getSdkDamageDefinitions();
    }

    /**
     * Fetched from the server; null when it cannot be had.
     */
    @Override
    public Bitmap getDamageImage(KeyzeeDamage keyzeeDamage, boolean thumbnail) {
        try {
            // Unlike the other server calls, this one runs on the calling thread and blocks until
            // the answer arrives.
            return api.getDamageImage(cache.getSdkUser(), keyzeeDamage, thumbnail).getResult();
        } catch (KeyzeeException e) {
            LogUtils.addException(e);
            return null;
        }
    }

    // ---------------------------------------------------------------- reservations

    @Override
    public void synchronize() {
        // Both start with no listener, so their outcome is not reported.
        pushReservations(null);
        pullReservations(null);
    }

    @Override
    public void pullReservations(PullReservationsListener pullReservationsListener) {
        new AsyncPullKeys(this, pullReservationsListener).execute();
    }

    @Override
    public void pullReservation(PullReservationListener pullReservationListener, Long keyId) {
        new AsyncPullKey(this, keyId, pullReservationListener).execute();
    }

    @Override
    public void pushReservations(PushReservationListener pushReservationListener) {
        Map<Long, SdkKey> keys = cache.getSdkKeys();
        // The push gets a copy of the current keys, so later changes to the cached map do not
        // reach it. With no keys loaded the list is empty.
        AsyncPushKey.run(this, pushReservationListener, keys == null ? new ArrayList<SdkKey>() : new ArrayList<SdkKey>(keys.values()));
    }

    /**
     * Every cached reservation, in a new list.
     */
    @Override
    public List<KeyzeeReservation> getReservations() {
        Map<Long, SdkKey> keys = cache.getSdkKeys();
        return keys == null ? new ArrayList<KeyzeeReservation>() : KeyUtils.extractReservationFromKey(keys);
    }

    @Override
    public KeyzeeReservation getReservation(Long keyId) {
        // Null both when no keys are loaded and when the reservation id is unknown.
        SdkKey key = sdkKey(keyId);
        return key == null ? null : KeyUtils.extractReservationFromKey(key);
    }

    @Override
    public KeyzeeKey useKey(Long keyId) {
        SdkKey key = sdkKey(keyId);
        return key == null ? null : key.getKey();
    }

    void saveKeys() throws KeyzeeException {
        cache.saveSdkKeys();
    }

    void removeReservation(Long id) {
        // Requires a loaded key map. The whole key set is saved again, and a failed save is only
        // logged.
        cache.getSdkKeys().remove(id);
        try {
            saveKeys();
        } catch (KeyzeeException e) {
            LogUtils.addException(e);
        }
    }

    @Override
    public void createReservation(DateTime fromDate, DateTime toDate, Long assignationId, boolean alternative, boolean findAlternative,
            CreateReservationListener createReservationListener) {
        // The same as the full form with no external reference.
        createReservation(fromDate, toDate, assignationId, alternative, findAlternative, null, createReservationListener);
    }

    /**
     * The arguments are, as sent: assignation id, alternative, findAlternative and the external
     * reference.
     */
    @Override
    public void createReservation(DateTime fromDate, DateTime toDate, Long assignationId, boolean alternative, boolean findAlternative,
            String extReference, CreateReservationListener createReservationListener) {
        new AsyncCreateReservation(this, fromDate, toDate, assignationId, alternative, findAlternative, extReference,
                createReservationListener).execute();
    }

    void updateReservation(KeyzeeKey key, DateTime beginDate, DateTime endDate, Long assignationId, boolean alternative,
            boolean findAlternative, String extReference, UpdateReservationListener listener) {
        // These package methods resolve the KeyzeeKey to the cached SdkKey by reservation id. A
        // reservation missing from the cache gives the task a null key, which the tasks refuse, as
        // AsyncVehicleLocation does with 20001.
        new AsyncUpdateKey(this, sdkKey(key), beginDate, endDate, assignationId, alternative, findAlternative, extReference,
                listener).execute();
    }

    void cancelReservation(KeyzeeKey key, CancelReservationListener listener) {
        new AsyncCancelKey(this, sdkKey(key), listener).execute();
    }

    void getReservationMaxExtendDate(KeyzeeKey key, ReservationMaxExtendDateListener listener) {
        new AsyncReservationMaxExtendDate(this, sdkKey(key), listener).execute();
    }

    void updateEndDate(KeyzeeKey key, DateTime newEndDate, ReservationUpdateEndDateListener listener) {
        new AsyncUpdateEndDate(this, sdkKey(key), newEndDate, listener).execute();
    }

    /**
     * Sent with the phone's last known position, or none.
     */
    void restitution(KeyzeeKey key, ReservationRestitutionListener listener) {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The passive provider returns the last fix any app obtained; no new fix is requested.
        // Without location permission the platform throws SecurityException here.
        Location location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        // The constructor takes longitude before latitude. Both are null when no fix is known.
        new AsyncRestitution(this, sdkKey(key), location == null ? null : location.getLongitude(),
                location == null ? null : location.getLatitude(), listener).execute();
    }

    void getVehicleLocation(KeyzeeKey key, VehicleLocationListener listener) {
        new AsyncVehicleLocation(this, sdkKey(key), listener).execute();
    }

    @Override
    public void getUserVehicles(UserVehiclesListener userVehiclesListener) {
        new AsyncUserVehicles(this, userVehiclesListener).execute();
    }

    @Override
    public void getUserStations(UserStationsListener userStationsListener) {
        new AsyncUserStations(this, userStationsListener).execute();
    }

    @Override
    public void getVehiclePlanning(DateTime fromDate, DateTime toDate, Long vehicleId, VehiclePlanningListener vehiclePlanningListener) {
        new AsyncVehiclePlanning(this, fromDate, toDate, vehicleId, vehiclePlanningListener).execute();
    }

    // ---------------------------------------------------------------- module (Bluetooth)

    /**
     * Connects the key, or hands the listeners to its connection when it is the key in use. Any
     * other module session ends first.
     */
    void connection(KeyzeeKey key, ConnectionListener connectionListener, DisconnectionListener disconnectionListener,
            KeyFunctionListener functionListener, boolean stayInForeground, boolean doOperationFromServer) {
        SdkKey sdkKey = sdkKey(key);
        // The match is by object identity with the cached SdkKey, unlike isConnected, which
        // compares reservation ids.
        if (keyBluetooth != null && keyBluetooth.getKey() == sdkKey) {
            keyBluetooth.resumeConnection(connectionListener, functionListener, doOperationFromServer);
        } else {
            // A different key replaces the session: the old connection closes and the foreground
            // stops before the new one starts.
            endModuleSession();
            keyBluetooth = new KeyBluetoothImpl(this, sdkKey);
            keyBluetooth.connection(connectionListener, functionListener, doOperationFromServer);
        }
        // Set after the branch because endModuleSession clears this field.
        this.disconnectionListener = disconnectionListener;
        // With false, a foreground started earlier for the same session stays; only a new session
        // stops it.
        if (stayInForeground) {
            startForeground(FOREGROUND_ID, new Notification.Builder(this)
                    .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                    .setContentTitle(getApplicationInfo().loadLabel(getPackageManager())).build());
        }
    }

    @Override
    public KeyzeeKey getConnectedKey() {
        SdkKey key = keyBluetooth == null ? null : keyBluetooth.getKey();
        return key == null ? null : key.getKey();
    }

    boolean isConnected(KeyzeeKey key) {
        SdkKey connected = keyBluetooth == null ? null : keyBluetooth.getKey();
        // Compares reservation ids, so the key and its reservation must not be null.
        return connected != null && connected.getReservation().getId().equals(key.getReservation().getId());
    }

    String getBroadcastName(KeyzeeKey key) {
        // Requires the key to be cached with a virtual key and its securities; otherwise it throws
        // NullPointerException.
        return sdkKey(key).getVirtualKey().getSecurities().getBroadcastId();
    }

    void setDelegatedBluetoothConnectionListener(BluetoothConnectionListener listener) {
        // Set by a connection phase to receive the Bluetooth events; null sends a disconnection
        // back to the session-ending path.
        delegatedListener = listener;
    }

    void setDisconnectionListener(DisconnectionListener listener) {
        disconnectionListener = listener;
    }

    void setFunctionListener(KeyFunctionListener listener) {
        // This and the module methods below do nothing without a module session, and their
        // listener is then never called.
        if (keyBluetooth != null) {
            keyBluetooth.setFunctionListener(listener);
        }
    }

    void doCommand(SdkVirtualKeyCommand command) {
        if (keyBluetooth != null) {
            keyBluetooth.doCommand(command);
        }
    }

    void checking(KeyzeeKey key, KeyCheckingListener listener, List<KeyzeeDamage> newDamages, boolean allowAutoReconnect) {
        if (keyBluetooth != null) {
            keyBluetooth.checking(key, listener, newDamages, allowAutoReconnect);
        }
    }

    void postChecking(KeyzeeKey key, KeyStageListener listener, int energyLevel, int odometer) {
        if (keyBluetooth != null) {
            keyBluetooth.postChecking(key, listener, energyLevel, odometer);
        }
    }

    void getLocation(KeyLocationListener listener) {
        if (keyBluetooth != null) {
            keyBluetooth.getLocation(listener);
        }
    }

    private SdkKey sdkKey(Long reservationId) {
        Map<Long, SdkKey> keys = cache.getSdkKeys();
        // HashMap.get returns null for a null id as well as for an unknown one.
        return keys == null ? null : keys.get(reservationId);
    }

    private SdkKey sdkKey(KeyzeeKey key) {
        // The key and its reservation must not be null.
        return sdkKey(key.getReservation().getId());
    }
}
