/*
 * Declares the blocking server calls of the SDK, each returning a Response typed by its result
 * class, or Void when only success matters, and throwing KeyzeeException or JSONException. Most
 * calls take the SdkUser of the current session. Authentication and the secret-question and
 * password pair take a login and apiKey instead. Reservation calls name the booking by its id, and
 * the two Bitmap calls move damage images in both directions.
 */
package be.valrania.mymove.sdk.service;

import android.graphics.Bitmap;

import be.valrania.mymove.sdk.api.result.Response;
import be.valrania.mymove.sdk.api.result.RsAuthentification;
import be.valrania.mymove.sdk.api.result.RsCreateBooking;
import be.valrania.mymove.sdk.api.result.RsDamageDefinition;
import be.valrania.mymove.sdk.api.result.RsFaq;
import be.valrania.mymove.sdk.api.result.RsReservationMaxExtendDate;
import be.valrania.mymove.sdk.api.result.RsSecretQuestion;
import be.valrania.mymove.sdk.api.result.RsUpdatedKey;
import be.valrania.mymove.sdk.api.result.RsUpdatedKeys;
import be.valrania.mymove.sdk.api.result.RsUserStations;
import be.valrania.mymove.sdk.api.result.RsUserVehicles;
import be.valrania.mymove.sdk.api.result.RsVehicleLocation;
import be.valrania.mymove.sdk.api.result.RsVehiclePlanning;
import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.internal.SdkTransaction;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;

import org.joda.time.DateTime;
import org.json.JSONException;

public interface ServiceApi {

    /**
     * One of three calls that take no SdkUser; the app, SDK and device fields are passed alongside
     * the credentials.
     */
    Response<RsAuthentification> authenticate(String token, String login,
                                              String password, String apiKey, String locale, 
                                              String appUuid, String deviceUuid, String sdkVersionNumber,
                                              String appVersionNumber, Long userCurrentTcId, String secretResponse, String deviceBtMac, 
                                              String deviceOsVersion, String deviceBrand, String deviceModel) throws JSONException, KeyzeeException;

    Response<RsUserVehicles> getUserVehicles(SdkUser user) throws JSONException, KeyzeeException;

    /**
     * reservationId is passed separately from the transaction it belongs to.
     */
    Response<Void> pushTransaction(SdkUser user, SdkTransaction transaction, long reservationId, boolean isCheckIn, boolean isState) throws JSONException, KeyzeeException;

    /**
     * reservationId is a Long here but a primitive long in pushTransaction, so only this and the
     * other Long-id calls can be handed a null id.
     */
    Response<RsVehicleLocation> getVehicleLocation(SdkUser user, Long reservationId) throws JSONException, KeyzeeException;

    Response<RsUpdatedKeys> updatedKeys(SdkUser user) throws JSONException, KeyzeeException;

    Response<RsUpdatedKey> updatedKey(SdkUser user, Long reservationId) throws JSONException, KeyzeeException;

    Response<RsUserStations> getUserStations(SdkUser user) throws JSONException, KeyzeeException;

    Response<RsReservationMaxExtendDate> getReservationMaxExtendDate(SdkUser user, Long reservationId) throws JSONException, KeyzeeException;

    /**
     * The new end is a Joda DateTime, and the answer uses the same RsUpdatedKey type that
     * updatedKey returns for a single reservation.
     */
    Response<RsUpdatedKey> updateEndDate(SdkUser user, Long reservationId, DateTime endDate) throws JSONException, KeyzeeException;

    Response<RsDamageDefinition> getDamageDefinition(SdkUser user) throws JSONException, KeyzeeException;

    /**
     * The coordinates go as longitude and then latitude; since both are Double, swapping them
     * still compiles but sends the wrong position.
     */
    Response<Void> remoteRestitution(SdkUser user, Long reservationId, Double longitude, Double latitude) throws JSONException, KeyzeeException;

    Response<Void> cancelReservation(SdkUser user, Long reservationId) throws JSONException, KeyzeeException;

    Response<RsFaq> getFaqs(SdkUser user) throws JSONException, KeyzeeException;

    /**
     * This is the only method here that does not declare JSONException; the thumbnail flag is
     * passed through with the damage.
     */
    Response<Bitmap> getDamageImage(SdkUser user, KeyzeeDamage keyzeeDamage, boolean thumbnail) throws KeyzeeException;

    Response<Void> pushImage(SdkUser user, String imageName, Bitmap image) throws JSONException, KeyzeeException;

    Response<RsCreateBooking> createReservation(SdkUser user, DateTime fromDate, DateTime toDate, Long assignationId, boolean alternative,
                                                boolean findAlternative, String extReference) throws JSONException, KeyzeeException;

    /**
     * Takes the same arguments as createReservation, in the same order, with the reservationId to
     * change inserted after the user.
     */
    Response<RsCreateBooking> updateReservation(SdkUser user, Long reservationId, DateTime fromDate, DateTime toDate, 
                                                Long assignationId, boolean alternative, boolean findAlternative, String extReference) throws JSONException, KeyzeeException;
    /**
     * Covers the fromDate to toDate window for the single vehicle given by vehicleId.
     */
    Response<RsVehiclePlanning> getVehiclePlanning(SdkUser user, DateTime fromDate, DateTime toDate, Long vehicleId) throws JSONException, KeyzeeException;

    /**
     * Takes login and apiKey instead of an SdkUser, as resetPassword does.
     */
    Response<RsSecretQuestion> getSecretQuestion(String login, String apiKey, String locale) throws JSONException, KeyzeeException;

    /**
     * Pairs with getSecretQuestion: it uses the same login, apiKey and locale, plus the answer as
     * secretResponse, and returns Void on success.
     */
    Response<Void> resetPassword(String login, String apiKey, String secretResponse, String locale) throws JSONException, KeyzeeException;
}
