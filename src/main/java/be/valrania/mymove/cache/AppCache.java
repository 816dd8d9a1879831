/*
 * Process-wide singleton that caches the app config, last user, exclusion list,
 * reservation-notification state and user vehicles. Each is backed by a private file named with a
 * SHA-512 of the environment plus a suffix, so each environment keeps separate files. Getters load
 * from file on first use and keep the object in memory, so later calls return that same instance.
 * Some saves write on a new background thread and return at once, while others write on the
 * caller's thread. The config holds the id of the last connected user, which locates that user's
 * file.
 */
package be.valrania.mymove.cache;

import android.content.Context;

import be.valrania.mymove.application.KeyzeeApplication;
import be.valrania.mymove.pojo.AppConfig;
import be.valrania.mymove.pojo.AppNotificationReservation;
import be.valrania.mymove.pojo.AppUser;
import be.valrania.mymove.pojo.AppUserVehicles;
import be.valrania.mymove.sdk.utils.LogUtils;
import be.valrania.mymove.sdk.utils.SecurityUtils;
import be.valrania.mymove.sdk.utils.Utils;
import be.valrania.mymove.utils.AndroidUtils;
import be.valrania.mymove.utils.CacheLoader;

import java.util.ArrayList;
import java.util.List;

public class AppCache {

    private Context ctx;
    private String APP_VALUE;
    private AppConfig appConfig;
    private String USER_DETAILS;
    private AppUser appUser;
    private String EXCLUSION_LIST;
    private List<String> exclusionList;
    private String USER_VEHICLE;
    private String APP_NOTIFICATION_RESERVERVATION;
    private AppNotificationReservation appNotificationReservation;
    private AppUserVehicles appUserVehicles;
    private static AppCache instance;

    private AppCache(Context ctx) {
        this.ctx = ctx;
        init();
    }

    private void init() {
        // The names use KeyzeeApplication.ENV as it is when the singleton is built, and they stay
        // fixed for its lifetime.
        APP_VALUE = SecurityUtils.computeFileNameSHA512(KeyzeeApplication.ENV + "_appdetails.myove");

        USER_DETAILS = SecurityUtils.computeFileNameSHA512(KeyzeeApplication.ENV + "_userdetails.myove");
        EXCLUSION_LIST = SecurityUtils.computeFileNameSHA512(KeyzeeApplication.ENV + "exclusionList");
        USER_VEHICLE = SecurityUtils.computeFileNameSHA512(KeyzeeApplication.ENV + "_user_vehicle.myove");
        APP_NOTIFICATION_RESERVERVATION = SecurityUtils.computeFileNameSHA512(KeyzeeApplication.ENV + "_app_notification.myove");
    }

    public static AppCache getInstance(Context ctx) {
        // The context from the first call is stored and used for every later file access; context
        // arguments on later calls are ignored.
        if (instance == null) {
            instance = new AppCache(ctx);
        }
        return instance;
    }

    private AppUser getUser(Long userId) {
        // A user file is named by the id text followed by the hashed name, for example "42" plus
        // the hash for user 42.
        String fileName = userId + USER_DETAILS;
        // Returns null when there is no id or no file for it.
        return userId != null && CacheLoader.fileExist(ctx, fileName) ? (AppUser) AndroidUtils.readObjectFile(ctx, fileName) : null;
    }

    private void saveUser(AppUser userToSave) {
        if (userToSave != null) {
            AndroidUtils.writeObjectFile(ctx, userToSave.getId() + USER_DETAILS, userToSave);
        }
    }

    public AppUser getLastUser() {
        // A null result is not cached, so the next call tries the file again.
        if (appUser == null) {
            appUser = getUser(getAppConfig().getLastUserIdConnected());
        }
        return appUser;
    }

    public void saveLastUser(AppUser userToSave) {
        if (userToSave != null) {
            appUser = userToSave;
            // The config is updated and saved first, then the user file is written, which keeps
            // the id and the file in step.
            getAppConfig().setLastUserIdConnected(appUser.getId());
            saveAppConfig();
            saveUser(appUser);

        }
    }

    public List<String> getExclusionList() {
        if (exclusionList == null) {
            if (CacheLoader.fileExist(ctx, EXCLUSION_LIST)) {
                exclusionList = (ArrayList<String>) AndroidUtils.readObjectFile(ctx, EXCLUSION_LIST);
            } else {
                exclusionList = new ArrayList<String>();
            }
        }
        return exclusionList;
    }

    public void saveExclusionList(final List<String> exclusionList) {
        // Writes the given list on a background thread and returns at once; the in-memory field is
        // not replaced.
        new Thread(new Runnable() {

            @Override
            public void run() {
                AndroidUtils.writeObjectFile(ctx, EXCLUSION_LIST, exclusionList);

            }
        }).start();
    }

    public AppNotificationReservation getAppNotificationReservation() {
        if (appNotificationReservation == null) {
            if (CacheLoader.fileExist(ctx, APP_NOTIFICATION_RESERVERVATION)) {
                appNotificationReservation = (AppNotificationReservation) Utils.readObjectFile(ctx, APP_NOTIFICATION_RESERVERVATION);
            }
            // A missing file or a null read both give a fresh record, so this getter never returns
            // null.
            if (appNotificationReservation == null) {
                appNotificationReservation = new AppNotificationReservation();
            }
        }
        return appNotificationReservation;
    }

    public void saveAppNotificationReservation(final AppNotificationReservation appNotificationReservation) {
        // Written on a new thread with errors only logged, so the caller cannot tell whether the
        // write succeeded.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Utils.writeObjectFile(ctx, APP_NOTIFICATION_RESERVERVATION, appNotificationReservation);
                } catch (Exception ex) {
                    LogUtils.addException(ex);
                }
            }
        }).start();
    }
    public void removeAppNotificationReservation() {
        // Clearing both the field and the file makes the next getter start a fresh record.
        appNotificationReservation = null;
        AndroidUtils.removeFile(ctx, APP_NOTIFICATION_RESERVERVATION);
    }

    public AppUserVehicles getUserVehicles() {

        // Returns null when nothing is cached and no file exists.
        if (appUserVehicles == null && CacheLoader.fileExist(ctx, USER_VEHICLE)) {
            appUserVehicles = (AppUserVehicles) Utils.readObjectFile(ctx, USER_VEHICLE);
        }

        return appUserVehicles;
    }

    public void saveUserVehicles(AppUser user, final AppUserVehicles appUserVehicles) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Utils.writeObjectFile(ctx, USER_VEHICLE, appUserVehicles);
                } catch (Exception ex) {
                    LogUtils.addException(ex);

                }
            }
        }).start();

    }

    public void saveAppConfig() {
        // If the config was never loaded, a default one is created and written.
        if (appConfig == null) {
            appConfig = new AppConfig();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Utils.writeObjectFile(ctx, APP_VALUE, appConfig);
                } catch (Exception ex) {
                    LogUtils.addException(ex);
                }
            }
        }).start();

    }

    public AppConfig getAppConfig() {
        if (appConfig == null) {
            if (CacheLoader.fileExist(ctx, APP_VALUE)) {
                appConfig = (AppConfig) Utils.readObjectFile(ctx, APP_VALUE);
            } else {
                appConfig = new AppConfig();
            }
        }
        return appConfig;
    }

    public void setAppNotificationReservation(AppNotificationReservation appNotificationReservation) {
        this.appNotificationReservation = appNotificationReservation;
    }

    public void setUserVehicles(AppUserVehicles appUserVehicles) {
        this.appUserVehicles = appUserVehicles;
    }

    /**
     * True for null or empty text.
     */
    public boolean check(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * Deletes the config, exclusion, vehicle and notification files but keeps the user file,
     * marking that user as logged out. In-memory copies other than the user are left as they are.
     */
    public void resetUser() {
        AndroidUtils.removeFile(ctx, APP_VALUE);
        AndroidUtils.removeFile(ctx, EXCLUSION_LIST);
        AndroidUtils.removeFile(ctx, USER_VEHICLE);
        AndroidUtils.removeFile(ctx, APP_NOTIFICATION_RESERVERVATION);

        if (appUser != null) {
            appUser.setLogged(false);
            // Written on the caller's thread, unlike the threaded saves above.
            saveUser(appUser);
        }
    }

}
