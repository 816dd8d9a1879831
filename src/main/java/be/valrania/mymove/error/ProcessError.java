/*
 * Contract for turning failures into user feedback. processError(State) reacts to a state object
 * and returns nothing. processError(Integer) dispatches a numeric result code to one of the named
 * handlers, each of which shows its feedback and returns whether the caller may carry on. isError
 * only classifies a code as failure or not.
 */
package be.valrania.mymove.error;

import be.valrania.mymove.sdk.ex.State;

public interface ProcessError {

    /**
     * Returns nothing, unlike the Integer overload, so a caller cannot branch on how a state was
     * handled.
     */
    void processError(final State state);

    /**
     * True means the code counts as a failure; in the implementation only 0, 19, 34, 35 and 36
     * count as not failures.
     */
    boolean isError(final int errorCode);

    /**
     * In the implementation, true comes back only through noError, noErrorAndFistBooking and the
     * two check-in and check-out warnings; every other handler returns false.
     */
    boolean processError(final Integer code);

    boolean noError();

    boolean accessDenied(final State state);

    boolean otherDeviceDetectedSince(State state);

    boolean userHasAlereadyBooking();

    boolean vehicleNotAvailable();

    boolean startDateAfterEndDate();

    boolean startDateBeforeNow();

    boolean distanceEqualsZero();

    boolean bookingNotEnoughLong();

    boolean errorEndingBooking();

    boolean errorAddingDamage();

    boolean errorGettingLastNews();

    boolean errorGettingNextBooking();

    boolean errorGettingUserProfile();

    boolean errorGettingUservehicle();

    boolean errorCreatingBooking();

    boolean errorUpdatingBooking();

    boolean errorCancellingBooking();

    boolean errorComputingNbrMinuteAvailableForExtend();

    boolean errorExtendingBooking();

    boolean noErrorAndFistBooking();

    boolean errorImeiNotTheSame();

    boolean errorUpdatingImei();

    boolean errorDoingInventory();

    boolean errorGettingUserMessages();

    boolean errorGettingAvalaibleVehicle();

    boolean errorComputingAvalaibleAlternative();

    boolean errorDeletingUserNews();

    boolean errorDeletingUserMessage();

    boolean errorResetPassword();

    boolean errorGettingLatestEGolfStatus();

    boolean errorNoStatusForEGolf();

    boolean errorVehicleIsNotAnEGolf();

    boolean errorUploadingPictureDamage();

    boolean warningCheckOutAlreadyDone();

    boolean warningCheckInAlreadyDone();

    boolean errorGettingBookingStatus();

    boolean error();

    boolean errorConnection();

    boolean errorNoConnection();

    boolean errorNoVehicleInStation();


}
