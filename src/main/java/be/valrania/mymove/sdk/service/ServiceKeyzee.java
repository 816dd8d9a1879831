/*
 * Declares the SDK entry points an app uses for login, reservations, damages, vehicles, stations
 * and Bluetooth keys. Calls that take a listener return nothing and report their outcome through
 * that listener. The other calls answer directly with a State, list, KeyzeeKey, Bitmap or boolean.
 * Both password and token logins come in overloads that add terms and conditions or a secret
 * response. Reservations and keys are addressed by the same Long keyId.
 */
package be.valrania.mymove.sdk.service;

import android.graphics.Bitmap;

import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.impl.KeyzeeKey;
import be.valrania.mymove.sdk.service.listener.AuthenticateListener;
import be.valrania.mymove.sdk.service.listener.CreateReservationListener;
import be.valrania.mymove.sdk.service.listener.PullReservationListener;
import be.valrania.mymove.sdk.service.listener.PullReservationsListener;
import be.valrania.mymove.sdk.service.listener.PushReservationListener;
import be.valrania.mymove.sdk.service.listener.ResetPasswordListener;
import be.valrania.mymove.sdk.service.listener.SecretQuestionListener;
import be.valrania.mymove.sdk.service.listener.UserStationsListener;
import be.valrania.mymove.sdk.service.listener.UserVehiclesListener;
import be.valrania.mymove.sdk.service.listener.VehiclePlanningListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions;
import be.valrania.mymove.sdk.service.pojo.KeyzeeFaq;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeTermsAndConditions;
import be.valrania.mymove.sdk.service.pojo.KeyzeeToken;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUser;

import java.util.List;

import org.joda.time.DateTime;

public interface ServiceKeyzee {

    void authenticate(String username, String password, AuthenticateListener authenticateListener);

    void authenticateToken(String tokenId, AuthenticateListener authenticateListener);

    /**
     * Returns a State directly instead of calling back; changeToken is all that separates it from
     * the two-argument overload.
     */
    State authenticateSdk(String username, String password, boolean changeToken);

    void resetCredentials(String username, String newPassword);

    void synchronize();

    void pullReservations(PullReservationsListener pullReservationsListener);

    void pushReservations(PushReservationListener pushReservationListener);

    List<KeyzeeReservation> getReservations();

    /**
     * getReservation, useKey and pullReservation all take a Long keyId, so the same id addresses a
     * reservation and its key.
     */
    KeyzeeReservation getReservation(Long keyId);

    /**
     * Gives a KeyzeeKey for a chosen keyId; getConnectedKey returns one without any id.
     */
    KeyzeeKey useKey(Long keyId);

    KeyzeeUser getAuthenticatedUser();

    void resetToken(String tokenId);

    void endUserSession();

    void endModuleSession();

    boolean isAuthenticated();

    KeyzeeToken getToken();

    /**
     * This is the only clearing call here that returns a result; resetToken, endUserSession and
     * endModuleSession return nothing.
     */
    boolean cleanKeyCache();

    /**
     * Unlike every other listener method here, this one takes the listener first and the keyId
     * second.
     */
    void pullReservation(PullReservationListener pullReservationListener, Long keyId);

    void authenticate(String username, String password , KeyzeeTermsAndConditions keyzeeTermsAndConditions, AuthenticateListener authenticateListener);

    void authenticateToken(String tokenId, KeyzeeTermsAndConditions keyzeeTermsAndConditions, AuthenticateListener authenticateListener);

    /**
     * Takes credentials and a secretResponse together; the variants that take a token without a password
     * are named authenticateToken.
     */
    void authenticate(String username, String password, String secretResponse, AuthenticateListener authenticateListener);

    State authenticateSdk(String username, String password);

    void authenticateToken(String tokenId, String secretResponse, AuthenticateListener authenticateListener);

    void getUserVehicles(UserVehiclesListener userVehiclesListener);

    /**
     * The window runs from fromDate to toDate for one vehicle, and the result goes to the listener
     * given last.
     */
    void getVehiclePlanning(DateTime fromDate, DateTime toDate, Long vehicleId, VehiclePlanningListener vehiclePlanningListener);

    List<KeyzeeFaq> getFaqs();

    KeyzeeDamageDefinitions getDamageDefinitions();

    Bitmap getDamageImage(KeyzeeDamage keyzeeDamage, boolean thumbnail);
    
    /**
     * The overload below adds extReference; this one takes none.
     */
    void createReservation(DateTime fromDate, DateTime toDate, Long assignationId, boolean alternative, boolean findAlternative,
                           CreateReservationListener createReservationListener);

    void createReservation(DateTime fromDate, DateTime toDate, Long assignationId, boolean alternative, boolean findAlternative,
                           String extReference, CreateReservationListener createReservationListener);

    void getUserSecretQuestion(String username, SecretQuestionListener secretQuestionListener);

    /**
     * Takes the username together with the answer to the question that getUserSecretQuestion
     * delivers, and reports through its own listener.
     */
    void resetPassword(String username, String answer, ResetPasswordListener resetPasswordListener);

    KeyzeeKey getConnectedKey();

    void getUserStations(UserStationsListener userStationsListener);
}
