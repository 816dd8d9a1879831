/*
 * Runs one background pass that finds the cached user's active reservation and posts at most one
 * reminder about its end time. init launches PollTask off the main thread. The task signs in with
 * the stored credentials, takes the first IN_USE or LATE reservation and compares its end time
 * with the current time, truncated to the minute. Flags on the cached AppNotificationReservation
 * record which reminders have already fired. This stops repeated polls for the same booking from
 * posting them again, and a new booking id starts a clean record. Once the task finishes, the
 * service stops itself.
 */
package be.valrania.mymove.application;

import android.os.AsyncTask;

import be.valrania.mymove.R;
import be.valrania.mymove.cache.AppCache;
import be.valrania.mymove.pojo.AppNotificationReservation;
import be.valrania.mymove.pojo.AppUser;
import be.valrania.mymove.receiver.notif.NotificationReservation;
import be.valrania.mymove.sdk.enums.KeyzeeReservationStatus;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.pojo.KeyzeeReservation;

import java.util.List;

import org.joda.time.DateTime;

public class NotificationService extends SimpleService {

    @Override
    public void init() {
        new PollTask().execute();
    }

    private class PollTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            AppCache cache = AppCache.getInstance(getApplicationContext());
            AppUser lastUser = cache.getLastUser();
            // Without a logged-in cached user or an SDK service, the task does nothing and the
            // service still stops in onPostExecute.
            if (lastUser != null && lastUser.isLogged() && service != null) {
                KeyzeeReservation currentReservation = getCurrentReservation(lastUser);
                if (currentReservation != null) {
                    AppNotificationReservation currentReservationNotif = cache.getAppNotificationReservation();
                    // A record that belongs to another booking is replaced by a fresh one with no
                    // flags set, and any shown reminder is cancelled. The setter only swaps the
                    // in-memory copy; the file is written at the end of this block.
                    if (!currentReservation.getId().equals(currentReservationNotif.getBookingId())) {

                        NotificationReservation.cancelNotification(getApplicationContext());

                        currentReservationNotif = new AppNotificationReservation();
                        currentReservationNotif.setBookingId(currentReservation.getId());
                        cache.setAppNotificationReservation(currentReservationNotif);

                    }
                    if (currentReservation.isExpired()) {

                        // The expiry warning is posted now, once per booking, replacing any
                        // earlier reminder.
                        if (!currentReservationNotif.isNotifAfterExpired()) {

                            NotificationReservation.cancelNotification(getApplicationContext());
                            NotificationReservation.setOneTimeAlarm(getApplicationContext(), DateTime.now(), R.string.warning_key_expired);
                            currentReservationNotif.setNotifAfterExpired(true);
                        }

                    } else {

                        // Both sides are cut to whole minutes, so a poll anywhere within the
                        // target minute counts as equal and still fires.
                        DateTime checkDate = DateTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
                        DateTime endDate = currentReservation.getRequestData().getEndDate().plusHours(1).withSecondOfMinute(0).withMillisOfSecond(0);

                        // Example: an end of 14:00 gives 15:00, so any poll at 15:00 or later
                        // lands here. Setting all three flags stops the earlier reminders from
                        // firing after this one.
                        if (endDate.isBefore(checkDate) || endDate.isEqual(checkDate)) {
                            if (!currentReservationNotif.isNotifAfterHours()) {
                                NotificationReservation.cancelNotification(getApplicationContext());
                                NotificationReservation.setOneTimeAlarm(getApplicationContext(), endDate,
                                        R.string.warning_key_one_hour_ago);
                                currentReservationNotif.setNotifAfterHours(true);
                                currentReservationNotif.setNotifAfterMin(true);
                                currentReservationNotif.setNotifBeforeMin(true);
                            }

                        } else {

                            // Example: an end of 14:00 gives 14:15, so polls from 14:15 to 14:59
                            // post this reminder and also mark the "before" reminder as done.
                            endDate = currentReservation.getRequestData().getEndDate().plusMinutes(15).withSecondOfMinute(0).withMillisOfSecond(0);
                            if (endDate.isBefore(checkDate) || endDate.isEqual(checkDate)) {
                                if (!currentReservationNotif.isNotifAfterMin()) {
                                    NotificationReservation.cancelNotification(getApplicationContext());
                                    NotificationReservation.setOneTimeAlarm(getApplicationContext(), endDate,
                                            R.string.warning_key_fifteen_min_ago);
                                    currentReservationNotif.setNotifAfterMin(true);
                                    currentReservationNotif.setNotifBeforeMin(true);
                                }

                            } else {

                                // Example: an end of 14:00 gives 13:45. Any poll at or before
                                // 13:45 schedules the alarm ahead for 13:45, while polls from
                                // 13:46 to 14:14 match no branch.
                                endDate = currentReservation.getRequestData().getEndDate().plusMinutes(-15).withSecondOfMinute(0).withMillisOfSecond(0);
                                if (endDate.isAfter(checkDate) || endDate.isEqual(checkDate)) {
                                    if (!currentReservationNotif.isNotifBeforeMin()) {
                                        NotificationReservation.cancelNotification(getApplicationContext());
                                        NotificationReservation.setOneTimeAlarm(getApplicationContext(), endDate,
                                                R.string.warning_key_fifteen_min_left);
                                        currentReservationNotif.setNotifBeforeMin(true);
                                    }

                                }
                            }

                        }
                    }
                    // The flags set above are written back, so a later poll finds them.
                    cache.saveAppNotificationReservation(currentReservationNotif);

                }

            }

            return null;
        }

        /**
         * Signs in again on every poll using the cached login and password; only an error code of
         * 0 leads to fetching reservations. Returns the first IN_USE or LATE reservation in list
         * order, or null when there is none.
         */
        private KeyzeeReservation getCurrentReservation(AppUser lastUser) {
            State state = service.authenticateSdk(lastUser.getLogin(), lastUser.getPassword(), false);
            if (state.getErrorCode() == 0) {
                List<KeyzeeReservation> lstReservation = service.getReservations();

                if (lstReservation != null && !lstReservation.isEmpty()) {
                    for (KeyzeeReservation reservation : lstReservation) {
                        if (reservation.getStatus().equals(KeyzeeReservationStatus.IN_USE)
                                || reservation.getStatus().equals(KeyzeeReservationStatus.LATE)) {
                            return reservation;
                        }
                    }
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground, so the service stops only once the
            // poll is done; SimpleService.onDestroy then releases the wake lock.
            stopSelf();
        }

    }
}
