/*
 * Shows the launch screen and decides where the user goes next by waiting for two things: a fixed
 * 1.5 second timer and, when a stored user is marked logged in, a re-authentication with the saved
 * login and password. Each completion sets its own flag (processTimerOver,
 * processAuthenticateOver) and then calls processDone, which navigates only once both flags are
 * true, so whichever finishes last triggers the move. The timer reaches processDone through the
 * handler message RUN_USER_CONNEXION handled in updateUI, while the authentication listener calls
 * it directly. An error state sends the user to Login with any terms or secret question received;
 * otherwise a logged user goes through loginSuccess and anyone else to Login.
 */
package be.valrania.mymove.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.subclass.KeyzeeActivityNoMenu;
import be.valrania.mymove.application.KeyzeeApplication;
import be.valrania.mymove.cache.AppCache;
import be.valrania.mymove.receiver.BootReceiver;
import be.valrania.mymove.sdk.enums.KeyzeeEnvironment;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.listener.AuthenticateListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeTermsAndConditions;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUser;
import be.valrania.mymove.utils.AndroidUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

public class Splash extends KeyzeeActivityNoMenu {

    /**
     * Duration of wait
     **/
    private final static int SPLASH_TIMER = 1500;
    /**
     * What code of the handler message posted when the splash timer fires; updateUI maps it to
     * processDone.
     */
    private final static byte RUN_USER_CONNEXION = 0;
    // timer
    private boolean processTimerOver;
    /**
     * Set true when no re-authentication is needed or a listener callback ends it; left false on
     * access denied, so the later timer call to processDone does not navigate a second time.
     */
    private boolean processAuthenticateOver;
    private KeyzeeTermsAndConditions tc;
    private String secretQuestion;
    private State stateAuthentification;
    private View panelConnection;
    private TextView textTest;

    private TextView textVersion;
    private TimerSplash timerSplash;
    private Timer timer;

    @Override
    public void initView() {
        super.initView();
        setContentView(R.layout.l_splash);

        // init schedule
        Intent i = new Intent(this, BootReceiver.class);
        // FLAG_ONE_SHOT broadcast to BootReceiver; cancelling it first removes a matching alarm
        // that is still pending before the new one is set.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        // The trigger time is the current wall-clock time, so with RTC_WAKEUP the broadcast is due
        // at once, waking the device if needed.
        am.set(AlarmManager.RTC_WAKEUP, DateTime.now().getMillis(), pendingIntent);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        textVersion = (TextView) findViewById(R.id.splash_version);
        textTest = (TextView) findViewById(R.id.splash_test);
        panelConnection = findViewById(R.id.splash_panel_connection);
    }

    @Override
    public void initDynamiqueContent() {
        textVersion.setText(getResources().getString(R.string.splash_version).replace("{0}",
                AndroidUtils.getVersion(Splash.this)));
        // The environment label appears only outside production and only if the layout contains
        // the test view.
        if (KeyzeeApplication.ENV != KeyzeeEnvironment.PRODUCTION && (textTest != null)) {
            textTest.setText(KeyzeeApplication.ENV.toString());
        }
    }

    @Override
    public void initValue() {
        super.initValue();
        cache = AppCache.getInstance(getApplicationContext());
        lastUser = cache.getLastUser();
        // Only a user stored as logged in is re-authenticated; otherwise the authentication side
        // counts as done at once and the decision waits on the timer alone.
        if (lastUser != null && lastUser.isLogged()) {
            authenticate();
            changeLoading(true);
        } else {
            processAuthenticateOver = true;
            changeLoading(false);
        }
        // init timer
        timerSplash = new TimerSplash();
        timer = new Timer();
        timer.schedule(timerSplash, SPLASH_TIMER);

    }

    /**
     * launch authenticate to relay
     */
    protected void authenticate() {
        service.authenticate(lastUser.getLogin(), lastUser.getPassword(), new AuthenticateListenerImpl());
        changeLoading(true);
    }

    @Override
    protected void updateUI(int what, Object obj) {
        switch (what) {
            case RUN_USER_CONNEXION:
                // splash timer finished - check state
                processDone(null);
                break;
            default:
                // default
                super.updateUI(what, obj);
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // back button not active on this page
    }

    @Override
    protected void loadingMode() {
        panelConnection.setVisibility(View.VISIBLE);
    }

    @Override
    protected void loadingCompleteMode() {
        panelConnection.setVisibility(View.GONE);
    }

    @Override
    public boolean accessDeniedState(State state) {
        // just return to login
        startActivity(Login.initLogin(getApplicationContext(), state, null, null));
        finish();
        return true;
    }

    private void processDone(final State newStateAuthentification) {

        // A null argument, as on the timer path, keeps the state stored by an earlier
        // authentication result instead of clearing it.
        if (newStateAuthentification != null) {
            this.stateAuthentification = newStateAuthentification;
        }
        // The first of the two processes to finish returns here without doing anything; only the
        // last one navigates.
        if (processTimerOver && processAuthenticateOver) {
            // Any non-zero error code goes to Login carrying tc and secretQuestion, which stay
            // null unless the matching listener callback set them.
            if (stateAuthentification != null && stateAuthentification.getErrorCode() != 0) {
                startActivity(Login.initLogin(getApplicationContext(), stateAuthentification, tc, secretQuestion));
                finish();
            } else {
                // check last user is logged _ if success chartering list - if
                // not authentification
                if (lastUser != null && lastUser.isLogged()) {
                    loginSuccess();
                    finish();
                } else {
                    startActivity(Login.initLogin(getApplicationContext(), new State(0), null, null));
                    finish();
                }
            }
        }
    }

    private class TimerSplash extends TimerTask {

        @Override
        public void run() {
            // Dropped after firing; run() is never called again, so its timer thread ends too.
            timerSplash = null;
            timer.cancel();
            processTimerOver = true;
            handler.sendEmptyMessage(RUN_USER_CONNEXION);
        }

    }

    private class AuthenticateListenerImpl implements AuthenticateListener {
        @Override
        public void onProcessDone() {
        }

        @Override
        public void onAccesDenied(final State state) {
            // Clearing the flag stops the later timer-triggered processDone from navigating, since
            // accessDeniedState has already opened Login and finished.
            processAuthenticateOver = false;
            accessDeniedState(state);
        }

        @Override
        public void onAuthenticated(final KeyzeeUser keyzeeUser, final boolean outOfSync, final boolean otherDeviceDetectedSince) {
            // A sign-in detected from another device is handled like access denied, with a State
            // built with code 20300.
            if (otherDeviceDetectedSince) {
                processAuthenticateOver = false;
                accessDeniedState(new State(20300));
            } else {
                processAuthenticateOver = true;
                saveUser(keyzeeUser);
                processDone(new State(0));
            }

        }

        @Override
        public void onNeedToAcceptTc(final State state, final KeyzeeTermsAndConditions tc) {
            // Terms to accept and secret questions are kept in fields so processDone can hand them
            // to Login together with the returned state.
            processAuthenticateOver = true;
            Splash.this.tc = tc;
            processDone(state);
        }

        @Override
        public void onSecretResponseRequest(final State state, final String secretQuestion) {
            processAuthenticateOver = true;
            Splash.this.secretQuestion = secretQuestion;
            processDone(state);
        }

        @Override
        public void onError(final State state) {
            processAuthenticateOver = true;
            processDone(state);
        }
    }

}
