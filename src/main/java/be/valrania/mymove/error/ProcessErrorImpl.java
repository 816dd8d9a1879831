/*
 * Shows each failure as a bottom toast on the held context and tells the caller, through a
 * boolean, whether to carry on. processError(State) maps a state's error code to a toast or to the
 * activity's access-denied callback and returns nothing. processError(Integer) routes small result
 * codes to one handler each. The handlers are plain overridable methods with protected state, so a
 * subclass can change one message or return value without touching either dispatch.
 */
package be.valrania.mymove.error;

import android.content.Context;
import android.widget.Toast;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.interfaces.InterfaceKeyzeeActivity;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.utils.AndroidUtils;

public class ProcessErrorImpl implements ProcessError {

    /**
     * Used both to build toasts and, when it implements InterfaceKeyzeeActivity, to receive
     * access-denied callbacks; a plain non-activity context gets toasts only.
     */
    protected Context context;
    /**
     * Passed unchanged to AndroidUtils.toastBottom by most handlers; the 20200 case and the
     * default message branch do not use it.
     */
    protected int duration;

    /**
     * Falls back to Toast.LENGTH_SHORT for every toast that uses the duration field.
     */
    public ProcessErrorImpl(final Context context) {
        this.context = context;
        this.duration = Toast.LENGTH_SHORT;
    }

    /**
     * The given duration reaches toastBottom as is, so it should be a value that method accepts,
     * such as Toast.LENGTH_SHORT or LENGTH_LONG.
     */
    public ProcessErrorImpl(final Context context, final int duration) {
        this.context = context;
        this.duration =duration;
    }

    @Override
    public void processError(final State stateFromKeyzeeSdk) {
        // A null state is ignored: no toast and no callback.
        if(stateFromKeyzeeSdk != null) {
            switch (stateFromKeyzeeSdk.getErrorCode()) {
                // Code 0 means success, so nothing is shown.
                case 0:
                    break;
                case 20300:
                    // Goes through the same activity callback as access denial; the boolean result
                    // is dropped because this method returns nothing.
                    otherDeviceDetectedSince(stateFromKeyzeeSdk);
                    break;
                case 1:
                case 703:
                case 1402:
                    // Codes 1, 703 and 1402 all go to the access-denied callback with the original
                    // state, so the activity can still read which code it was.
                    accessDenied(stateFromKeyzeeSdk);
                    break;
                case 20200:
                    // Always uses Toast.LENGTH_LONG, whatever duration was configured.
                    AndroidUtils.toastBottom(this.context, R.string.key_state_incorrect, Toast.LENGTH_LONG).show();
                    break;
                case 20101:
                case 20102:
                    // Shows the same string as errorConnection, but without its false result.
                    AndroidUtils.toastBottom(this.context, R.string.error_connection, this.duration).show();
                    break;
                case 20000:
                case 20001:
                case 20002:
                    // Codes 20000, 20001 and 20002 all show the same generic exception message.
                    AndroidUtils.toastBottom(this.context, R.string.error_exception, this.duration).show();
                    break;
                default:
                    // Unlisted codes show the state's own message, using the toastBottom overload
                    // that takes no duration.
                    String msg = stateFromKeyzeeSdk.getMessage();
                    // A null or empty message falls back to the number: code 500 with an empty
                    // message shows "Error: 500".
                    if (msg != null && !msg.equals("")) {
                        AndroidUtils.toastBottom(this.context, stateFromKeyzeeSdk.getMessage()).show();
                    } else {
                        AndroidUtils.toastBottom(this.context, "Error: " + stateFromKeyzeeSdk.getErrorCode()).show();
                    }
                    break;

            }
        }
    }

    @Override
    public boolean isError(int errorCode) {
        // Starts as true so any code outside the listed cases counts as a failure: isError(2) is
        // true, isError(19) is false.
        boolean isError = true;
        switch(errorCode) {
            case 0:
            case 19:
            case 34:
            case 35:
            case 36:
                isError = false;
                break;
        }
        return isError;
    }

    @Override
    public boolean processError(final Integer code) {
        boolean ok;
        // Each case calls exactly one handler and returns what it returns; codes with no case,
        // such as 20, 28 or any negative value, reach error() and its generic toast.
        switch (code) {
            case 0:
                ok = noError();
                break;
            case 1:
                // accessDenied needs a State, so the bare code is wrapped in a new one before the
                // callback sees it.
                ok = accessDenied(new State(code));
                break;
            case 2:
                ok = userHasAlereadyBooking();
                break;
            case 3:
                ok = vehicleNotAvailable();
                break;
            case 4:
                ok = startDateAfterEndDate();
                break;
            case 5:
                ok = startDateBeforeNow();
                break;
            case 6:
                ok = distanceEqualsZero();
                break;
            case 7:
                ok = bookingNotEnoughLong();
                break;
            case 8:
                ok = errorEndingBooking();
                break;
            case 9:
                ok = errorAddingDamage();
                break;
            case 10:
                ok = errorGettingLastNews();
                break;
            case 11:
                ok = errorGettingNextBooking();
                break;
            case 12:
                ok = errorGettingUserProfile();
                break;
            case 13:
                ok = errorGettingUservehicle();
                break;
            case 14:
                ok = errorCreatingBooking();
                break;
            case 15:
                ok = errorUpdatingBooking();
                break;
            case 16:
                ok = errorCancellingBooking();
                break;
            case 17:
                ok = errorComputingNbrMinuteAvailableForExtend();
                break;
            case 18:
                ok = errorExtendingBooking();
                break;
            case 19:
                ok = noErrorAndFistBooking();
                break;
            // A switch matches each label independently, so 22 being listed before 21 changes
            // nothing.
            case 22:
                ok = errorDoingInventory();
                break;
            case 21:
                ok = errorUpdatingImei();
                break;
            case 23:
                ok = errorGettingUserMessages();
                break;
            case 24:
                ok = errorGettingUserMessages();
                break;
            case 25:
                ok = errorGettingUserMessages();
                break;
            case 26:
                ok = errorGettingUserMessages();
                break;
            case 27:
                ok = errorGettingUserMessages();
                break;
            case 29:
                ok = errorResetPassword();
                break;
            case 30:
                ok = errorGettingLatestEGolfStatus();
                break;
            case 31:
                ok = errorNoStatusForEGolf();
                break;
            case 32:
                ok = errorVehicleIsNotAnEGolf();
                break;
            case 33:
                // From here the calls are qualified with this, which behaves the same as the
                // unqualified calls above.
                ok = this.errorUploadingPictureDamage();
                break;
            case 34:
                ok = this.warningCheckOutAlreadyDone();
                break;
            case 35:
                ok = this.warningCheckInAlreadyDone();
                break;
            case 37:
                ok = this.errorGettingBookingStatus();
                break;
            // Falls back to the generic error toast and false.
            default:
                ok = error();
                break;
        }
        return ok;
    }



    @Override
    public boolean noError() {
        return true;
    }

    @Override
    public boolean accessDenied(final State state) {
        // If the context does not implement the interface, access denial is silent and only false
        // comes back.
        if(this.context instanceof InterfaceKeyzeeActivity){
            ((InterfaceKeyzeeActivity)this.context).accessDeniedState(state);
        }
        return false;
    }

    @Override
    public boolean otherDeviceDetectedSince(final State state) {
        if(this.context instanceof InterfaceKeyzeeActivity){
            ((InterfaceKeyzeeActivity)this.context).accessDeniedState(state);
        }
        return false;
    }

    @Override
    public boolean userHasAlereadyBooking() {
        AndroidUtils.toastBottom(this.context, R.string.error_user_already_has_booking, this.duration).show();
        return false;
    }

    @Override
    public boolean vehicleNotAvailable() {
        AndroidUtils.toastBottom(this.context, R.string.error_vehicle_not_available, this.duration).show();
        return false;
    }

    @Override
    public boolean startDateAfterEndDate() {
        AndroidUtils.toastBottom(this.context, R.string.error_start_date_after_end_date, this.duration).show();
        return false;
    }

    @Override
    public boolean startDateBeforeNow() {
        AndroidUtils.toastBottom(this.context, R.string.error_stat_date_before_now, this.duration).show();
        return false;
    }

    @Override
    public boolean distanceEqualsZero() {
        AndroidUtils.toastBottom(this.context, R.string.error_distance_equals_zero, this.duration).show();
        return false;
    }

    @Override
    public boolean bookingNotEnoughLong() {
        AndroidUtils.toastBottom(this.context, R.string.error_booking_not_enough_long, this.duration).show();
        return false;
    }

    @Override
    public boolean errorEndingBooking() {
        AndroidUtils.toastBottom(this.context, R.string.error_ending_booking, this.duration).show();
        return false;
    }

    @Override
    public boolean errorAddingDamage() {
        AndroidUtils.toastBottom(this.context, R.string.error_adding_damage, this.duration).show();
        return false;
    }

    @Override
    public boolean errorGettingLastNews() {
        // Returns false with no toast, so code 10 fails without telling the user.
        return false;
    }

    @Override
    public boolean errorGettingNextBooking() {
        AndroidUtils.toastBottom(this.context, R.string.error_getting_next_booking, this.duration).show();
        return false;
    }

    @Override
    public boolean errorGettingUserProfile() {
        AndroidUtils.toastBottom(this.context, R.string.error_getting_user_profile, this.duration).show();
        return false;
    }

    @Override
    public boolean errorGettingUservehicle() {
        AndroidUtils.toastBottom(this.context, R.string.error_getting_user_vehicles, this.duration).show();
        return false;
    }

    @Override
    public boolean errorCreatingBooking() {
        AndroidUtils.toastBottom(this.context, R.string.error_creating_booking, this.duration).show();
        return false;
    }

    @Override
    public boolean errorUpdatingBooking() {
        AndroidUtils.toastBottom(this.context, R.string.error_updating_booking, this.duration).show();
        return false;
    }

    @Override
    public boolean errorCancellingBooking() {
        AndroidUtils.toastBottom(this.context, R.string.error_cancelling_booking, this.duration).show();
        return false;
    }

    @Override
    public boolean errorComputingNbrMinuteAvailableForExtend() {
        AndroidUtils.toastBottom(this.context, R.string.error_computing_nb_minutes_available_for_extend, this.duration).show();
        return false;
    }

    @Override
    public boolean errorExtendingBooking() {
        AndroidUtils.toastBottom(this.context, R.string.error_extending_booking, this.duration).show();
        return false;
    }

    @Override
    public boolean noErrorAndFistBooking() {
        return true;
    }

    @Override
    public boolean errorImeiNotTheSame() {
        return false;
    }

    @Override
    public boolean errorUpdatingImei() {
        AndroidUtils.toastBottom(this.context, R.string.error_updating_imei, this.duration).show();
        return false;
    }

    @Override
    public boolean errorDoingInventory() {
        AndroidUtils.toastBottom(this.context, R.string.error_doing_inventory, this.duration).show();
        return false;
    }

    @Override
    public boolean errorGettingUserMessages() {
        AndroidUtils.toastBottom(this.context, R.string.error_getting_user_messages, this.duration).show();
        return false;
    }

    @Override
    public boolean errorGettingAvalaibleVehicle() {
        AndroidUtils.toastBottom(this.context, R.string.error_getting_avalaible_vehicle, this.duration).show();
        return false;
    }


    @Override
    public boolean errorComputingAvalaibleAlternative() {
        AndroidUtils.toastBottom(this.context, R.string.error_computing_avalaible_alternative, this.duration).show();
        return false;
    }


    @Override
    public boolean errorDeletingUserNews() {
        AndroidUtils.toastBottom(this.context, R.string.error_deleting_user_news, this.duration).show();
        return false;
    }

    @Override
    public boolean errorDeletingUserMessage() {
        AndroidUtils.toastBottom(this.context, R.string.error_deleting_user_message, this.duration).show();
        return false;
    }

    @Override
    public boolean errorResetPassword() {
        AndroidUtils.toastBottom(this.context, R.string.error_reset_password, this.duration).show();
        return false;
    }

    @Override
    public boolean errorGettingLatestEGolfStatus() {
        AndroidUtils.toastBottom(this.context, R.string.error_getting_latest_e_golf_status, this.duration).show();
        return false;
    }

    @Override
    public boolean errorNoStatusForEGolf() {
        AndroidUtils.toastBottom(this.context, R.string.error_no_status_for_e_golf, this.duration).show();
        return false;
    }

    @Override
    public boolean errorVehicleIsNotAnEGolf() {
        AndroidUtils.toastBottom(this.context, R.string.error_vehicle_is_not_an_e_golf, this.duration).show();
        return false;
    }

    @Override
    public boolean errorUploadingPictureDamage() {
        AndroidUtils.toastBottom(this.context, R.string.error_uploading_picture_damage, this.duration).show();
        return false;
    }

    @Override
    public boolean warningCheckOutAlreadyDone() {
        AndroidUtils.toastBottom(this.context, R.string.warning_check_out_already_done, this.duration).show();
        return true;
    }

    @Override
    public boolean warningCheckInAlreadyDone() {
        AndroidUtils.toastBottom(this.context, R.string.warning_check_in_already_done, this.duration).show();
        return true;
    }

    @Override
    public boolean errorGettingBookingStatus() {
        AndroidUtils.toastBottom(this.context, R.string.error_getting_booking_status, this.duration).show();
        return false;
    }

    @Override
    public boolean error() {
        AndroidUtils.toastBottom(this.context, R.string.error, this.duration).show();
        return false;
    }

    @Override
    public boolean errorConnection() {
        AndroidUtils.toastBottom(this.context, R.string.error_connection, this.duration).show();
        return false;
    }

    @Override
    public boolean errorNoConnection() {
        AndroidUtils.toastBottom(this.context, R.string.error_no_connection, this.duration).show();
        return false;
    }

    @Override
    public boolean errorNoVehicleInStation() {
        AndroidUtils.toastBottom(this.context, R.string.error_no_vehicle_in_station, this.duration).show();
        return false;
    }

    /**
     * Not declared in ProcessError and not reached from either dispatch, so it can only be called
     * through a ProcessErrorImpl reference or from a subclass.
     */
    public boolean errorUserInvalid() {
        AndroidUtils.toastBottom(this.context, R.string.error_user_invalid, this.duration).show();
        return false;
    }
}
