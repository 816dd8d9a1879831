/*
 * Login screen: it collects a login and password, stores them on lastUser and asks the service to
 * authenticate. It can also be started with an intent that carries an error State and, optionally,
 * terms and conditions or a secret question; initDynamiqueContent turns these into the matching
 * dialog. Each dialog gets a Parcelable listener inner class that calls back into this activity to
 * retry authentication, fetch the secret question or reset the password. The login and call-center
 * buttons are disabled while a request or recovery dialog is pending. Service callbacks, dialog
 * cancels and onPause enable them again.
 */
package be.valrania.mymove.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.subclass.KeyzeeActivityNoMenu;
import be.valrania.mymove.cache.AppCache;
import be.valrania.mymove.pojo.AppUser;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.listener.AuthenticateListener;
import be.valrania.mymove.sdk.service.listener.ResetPasswordListener;
import be.valrania.mymove.sdk.service.listener.SecretQuestionListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeTermsAndConditions;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUser;
import be.valrania.mymove.utils.AndroidInternetUtils;
import be.valrania.mymove.utils.AndroidUtils;
import be.valrania.mymove.widget.DialogAskText;
import be.valrania.mymove.widget.DialogConditions;
import be.valrania.mymove.widget.DialogQuestionBase;
import be.valrania.mymove.widget.DialogResetUDID;

import java.io.Serializable;

public class Login extends KeyzeeActivityNoMenu {

    private static final String DIALOG_ASK_LOGIN = "DialogAskLogin";
    private static final String DIALOG_CONDITIONS = "DialogConditions";
    private static final String DIALOG_LOST_PASSWORD = "DialogLostPassword";
    private static final String DIALOG_UUID_RESET = "uuidResetDialog";

    public static final String KEY_SECRET_QUESTION = "key_secret_question";
    public static final String KEY_STATE = "key_state";
    public static final String KEY_TC = "key_tc";

    /**
     * Builds the launch intent and adds each extra only when its value is non-null, so the reader
     * checks containsKey before use. The terms are cast to Serializable to pick that putExtra
     * overload, and initDynamiqueContent reads them back with getSerializable. The state is read
     * back with getParcelable.
     */
    public static Intent initLogin(Context context, State state, KeyzeeTermsAndConditions tc, String secretQuestion) {
        Intent intent = new Intent().setClass(context, Login.class);
        if (state != null) {
            intent = intent.putExtra(KEY_STATE, state);
        }
        if (secretQuestion != null) {
            intent = intent.putExtra(KEY_SECRET_QUESTION, secretQuestion);
        }
        if (tc != null) {
            intent = intent.putExtra(KEY_TC, (Serializable) tc);
        }
        return intent;
    }

    private Button btnLogin;
    private Button btnCallCenter;
    private EditText editUserName;
    private EditText editUserPassword;
    private View linkForgotPassword;

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any of the four dialogs that are still showing. The buttons are enabled again
        // only when dismissFragments returns true, because those dialogs are what keep them
        // disabled.
        if (dismissFragments(DIALOG_ASK_LOGIN, DIALOG_LOST_PASSWORD, DIALOG_CONDITIONS, DIALOG_UUID_RESET)) {
            enableButton();
        }
    }

    @Override
    public void initView() {
        super.initView();
        setContentView(R.layout.l_login);
    }

    @Override
    public void initWidget() {
        super.initWidget();
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnCallCenter = (Button) findViewById(R.id.btnCallCenter);
        editUserName = (EditText) findViewById(R.id.editUserName);
        editUserPassword = (EditText) findViewById(R.id.editUserPassword);
        linkForgotPassword = findViewById(R.id.linkForgotPassword);
    }

    @Override
    public void initDynamiqueContent() {
        super.initDynamiqueContent();
        // Relies on initValue having set lastUser to a non-null object. The fields are prefilled
        // with cached credentials only when the cached user was logged in; otherwise they get
        // whatever a new AppUser holds.
        editUserName.setText(lastUser.getLogin());
        editUserPassword.setText(lastUser.getPassword());

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && !bundle.isEmpty() && bundle.containsKey(KEY_STATE)) {
            State state = bundle.getParcelable(KEY_STATE);
            bundle.remove(KEY_STATE);
            // accessDeniedState handles codes 1 and 20300 itself and returns true. In that case
            // only the password field is cleared and the switch below is skipped.
            boolean done = accessDeniedState(state);

            if (!done) {
                switch (state.getErrorCode()) {
                    case 901:
                        // If code 901 arrives without a KEY_TC extra, terms is null and
                        // displayEULAPopup goes straight to authenticate() with the stored
                        // credentials.
                        KeyzeeTermsAndConditions terms = (KeyzeeTermsAndConditions) bundle.getSerializable(KEY_TC);
                        displayEULAPopup(terms);
                        break;
                    case 1502:
                    case 1600:
                        // Codes 1502 and 1600 both open the device-reset dialog. The question can
                        // be null if the launching intent did not include it.
                        String secreQuestion = bundle.getString(KEY_SECRET_QUESTION);
                        displayUpdateUDIDPopup(secreQuestion);
                        break;
                    default:
                        // Any other error code goes to the shared error processor.
                        getProcessError().processError(state);
                        break;
                }
            } else {
                editUserPassword.setText("");
            }
        }
    }

    @Override
    public void initListener() {
        super.initListener();
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginClicked();
            }
        });
        btnCallCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCallUsClicked();
            }
        });

        linkForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onForgotPasswordClicked();
            }
        });
    }

    @Override
    public void initValue() {
        super.initValue();
        // The cache and lastUser fields are declared in the MenuActivity base, and this value
        // replaces what it loaded.
        cache = AppCache.getInstance(getApplicationContext());
        this.lastUser = cache.getLastUser();

        // A cached user who is not marked as logged in is replaced by a fresh AppUser, so the
        // screen does not start from stale credentials.
        if (lastUser == null || !lastUser.isLogged()) {
            lastUser = new AppUser();
        }

    }

    /**
     * Deactivate the Login controls
     */
    private void disableButton() {
        // The null checks let this run before initWidget has bound the buttons.
        if (btnLogin != null) {
            btnLogin.setEnabled(false);
        }
        if (btnCallCenter != null) {
            btnCallCenter.setEnabled(false);
        }
    }

    private void enableButton() {
        if (btnLogin != null) {
            btnLogin.setEnabled(true);
        }
        if (btnCallCenter != null) {
            btnCallCenter.setEnabled(true);
        }
    }

    /**
     * Authenticate
     */
    private void authenticate() {
        // When isConnected returns false nothing is sent, and the buttons and loading state stay
        // as they were. After a send, onProcessDone clears the loading indicator. Every callback
        // except onAuthenticated enables the buttons again.
        if (AndroidInternetUtils.isConnected(getApplicationContext(), true)) {
            service.authenticate(lastUser.getLogin(), lastUser.getPassword(), new AuthenticateListenerImpl());
            changeLoading(true);
            disableButton();
        }
    }

    /**
     * Used by the device-reset dialog. The password typed there is sent with the secret response,
     * and lastUser keeps its stored password unchanged.
     */
    private void authenticate(String password, String secretResponse) {
        if (AndroidInternetUtils.isConnected(getApplicationContext(), true)) {
            service.authenticate(lastUser.getLogin(), password, secretResponse, new AuthenticateListenerImpl());
            changeLoading(true);
            disableButton();
        }
    }

    /**
     * Authenticate
     */
    protected void authenticate(KeyzeeTermsAndConditions tc) {
        // Sends the stored credentials together with the terms the user has just accepted in the
        // conditions dialog.
        if (AndroidInternetUtils.isConnected(getApplicationContext(), true)) {
            service.authenticate(lastUser.getLogin(), lastUser.getPassword(), tc, new AuthenticateListenerImpl());
            changeLoading(true);
            disableButton();
        }
    }

    @Override
    public boolean accessDeniedState(State state) {
        // A null state or an unlisted code returns false so the caller does its own handling. Code
        // 1 clears the cache with false and shows a toast. Code 20300 clears it with true and
        // shows the other-phone popup.
        if (state != null) {
            switch (state.getErrorCode()) {
                case 1: {
                    cleanCache(false);
                    AndroidUtils.toastBottom(getApplicationContext(), R.string.error_access_denied).show();
                    return true;
                }
                case 20300:
                    cleanCache(true);
                    displayOtherPhoneDetected();
                    return true;
            }
        }
        return false;
    }

    public void onCallUsClicked() {
        String toDial;

        // Falls back to the number from resources when there is no user or check reports the
        // user's phone as null or empty. ACTION_DIAL only opens the dialer with the number filled
        // in; it does not place the call.
        if (lastUser == null || check(lastUser.getCallCenterPhone())) {
            toDial = getResources().getString(R.string.call_center_number);
        } else {
            toDial = lastUser.getCallCenterPhone();
        }

        // move to the call
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + toDial)));
    }

    public void onForgotPasswordClicked() {
        displayAskLogin();
    }

    public void onLoginClicked() {
        // Both values are trimmed. Because the username is tested first, when both fields are
        // blank only the empty-username toast appears.
        String username = editUserName.getText().toString().trim();
        String password = editUserPassword.getText().toString().trim();

        if (!username.equals("")) {
            if (!password.equals("")) {

                // A logged-in user object is reused so its other fields, such as the call-center
                // phone, survive a re-login; otherwise a new object is started.
                if (lastUser == null || !lastUser.isLogged()) {
                    lastUser = new AppUser();
                }
                lastUser.setLogin(username);
                lastUser.setPassword(password);

                // go to the service
                authenticate();

            } else {
                AndroidUtils.toastCenter(getApplicationContext(), R.string.login_error_userpassword_empty).show();
            }
        } else {
            AndroidUtils.toastCenter(getApplicationContext(), R.string.login_error_username_empty).show();
        }

    }

    /**
     * Returns true for null or "", which callers treat as missing. It does not trim, so a value of
     * "  " counts as present.
     */
    protected boolean check(String value) {
        return value == null || value.equals("");
    }

    /**
     * Display a popup asking the password and the secret response to reset the device id
     */
    private void displayUpdateUDIDPopup(String secretQuestion) {
        // build the various parameters
        DialogResetUDID dial = new DialogResetUDID();

        Bundle bundle = new Bundle();
        // These argument keys must stay in step with the dialog class that reads them.
        bundle.putString("secretQuestion", secretQuestion);
        // The listener is stored as a Parcelable in the fragment arguments so it can be rebuilt
        // along with the dialog.
        bundle.putParcelable("listener", new ListenerUpdateUuid());
        dial.setArguments(bundle);

        // display
        dial.show(getSupportFragmentManager(), DIALOG_UUID_RESET);
    }

    /**
     * Display a popup telling the user another phone was detected
     */
    protected void displayOtherPhoneDetected() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.popup_disconnect_confirm);
        // The popup cannot be dismissed by tapping outside it; the OK button only closes it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }

        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Display a popup to accept the terms and conditions
     */
    protected void displayEULAPopup(KeyzeeTermsAndConditions tc) {
        // With no terms there is nothing to accept, so authentication is retried at once.
        if (tc != null) {
            DialogConditions dial = new DialogConditions();

            Bundle bundle = new Bundle();
            // The arguments bundle is attached before it is filled; because it is the same object,
            // the later puts are still seen by the dialog.
            dial.setArguments(bundle);
            String termsAndConditions = tc.getTermsAndConditions();
            // Empty terms text returns without showing a dialog and without authenticating.
            if (termsAndConditions == null || termsAndConditions.equals("")) {
                return;
            }
            // Html.fromHtml drops the markup, so the dialog gets plain text.
            bundle.putString("condition", Html.fromHtml(termsAndConditions).toString());
            bundle.putParcelable("listener", new ListenerDialogCondition(tc));
            // display
            dial.show(getSupportFragmentManager(), DIALOG_CONDITIONS);
        } else {
            authenticate();
        }
    }

    private void displayPasswordForgottenPopup(String login, String secretQuestion) {
        if (AndroidInternetUtils.isConnected(getApplicationContext(), true)) {
            DialogAskText dialog = new DialogAskText();

            // build the various parameters
            Bundle bundle = new Bundle();
            dialog.setArguments(bundle);
            // The secret question is shown as the dialog message. The listener keeps the login so
            // the reset request uses the same account the question was fetched for.
            bundle.putString("message", secretQuestion);
            bundle.putString("buttonMessage", getString(R.string.send_my_password_now));
            bundle.putParcelable("listener", new ListenerSecretQuestion(login));
            // display
            dialog.show(getSupportFragmentManager(), DIALOG_LOST_PASSWORD);
        }
    }

    /**
     * Display a popup asking the login to recover the password
     */
    private void displayAskLogin() {
        if (AndroidInternetUtils.isConnected(getApplicationContext(), true)) {
            DialogAskText dialog = new DialogAskText();
            Bundle bundle = new Bundle();
            bundle.putString("message", getString(R.string.login_password_message));
            // Prefills the dialog field with the username typed on the login screen.
            bundle.putString("fieldValue", editUserName.getText().toString().trim());
            bundle.putString("buttonMessage", getString(R.string.send_my_password_now));
            // Stored as Serializable, unlike the other listeners, because ListenerAskLogin
            // implements Serializable.
            bundle.putSerializable("listener", new ListenerAskLogin());

            dialog.setArguments(bundle);

            dialog.show(getSupportFragmentManager(), DIALOG_ASK_LOGIN);

            // The buttons stay disabled through the recovery dialogs. They come back on cancel, on
            // an error callback, once the reset succeeds, or in onPause.
            disableButton();
        }
    }

    /**
     * Receives the result of every authenticate overload. Error paths show feedback and enable the
     * buttons; the success path hands off to loginSuccess.
     */
    private class AuthenticateListenerImpl implements AuthenticateListener {

        @Override
        public void onProcessDone() {
            changeLoading(false);
        }

        @Override
        public void onAuthenticated(KeyzeeUser keyzeeUser, boolean outOfSync, boolean otherDeviceDetectedSince) {
            // When another device was detected since the last login, the service key cache is
            // cleared before the user is saved.
            if (otherDeviceDetectedSince) {
                service.cleanKeyCache();
            }
            // Marking the user as logged lets initValue and onLoginClicked reuse this object
            // later.
            lastUser.setLogged(true);
            saveUser(keyzeeUser);

            loginSuccess();
        }

        @Override
        public void onAccesDenied(State err) {
            AndroidUtils.toastBottom(getApplicationContext(), R.string.error_access_denied).show();
            enableButton();
        }

        @Override
        public void onSecretResponseRequest(State err, String question) {
            // The server wants a secret response, so the device-reset dialog is opened with the
            // question it sent.
            displayUpdateUDIDPopup(question);
            enableButton();
        }

        @Override
        public void onNeedToAcceptTc(State state, KeyzeeTermsAndConditions tc) {
            displayEULAPopup(tc);
            enableButton();
        }

        @Override
        public void onError(State err) {
            getProcessError().processError(err);
            enableButton();
        }

    }

    /**
     * Second step of password recovery, after the login dialog is validated. On success it opens
     * the secret-question dialog and leaves the buttons disabled for that next step.
     */
    private class SecretQuestionListenerImpl implements SecretQuestionListener {
        @Override
        public void onProcessDone() {
            changeLoading(false);
        }

        @Override
        public void onAccesDenied(State err) {
            getProcessError().processError(err);
            enableButton();
        }

        @Override
        public void onError(State err) {
            getProcessError().processError(err);
            enableButton();
        }

        @Override
        public void onSecretQuestion(String login, String secretQuestion) {
            displayPasswordForgottenPopup(login, secretQuestion);
        }
    }

    /**
     * Handles the password reset request. On success a toast is shown and the buttons are enabled
     * again.
     */
    private class ResetPasswordListenerImpl implements ResetPasswordListener {
        @Override
        public void onProcessDone() {
            changeLoading(false);
        }

        @Override
        public void onAccesDenied(State err) {
            getProcessError().processError(err);
            enableButton();
        }

        @Override
        public void onError(State err) {
            getProcessError().processError(err);
            enableButton();
        }

        @Override
        public void onResetPassword() {
            AndroidUtils.toastBottom(Login.this, R.string.password_sent).show();
            enableButton();
        }
    }

    /**
     * Listener for the terms dialog; it carries the terms object so that accepting them can resend
     * authentication with it.
     */
    protected class ListenerDialogCondition extends DialogQuestionBase.DialogListener<ListenerDialogCondition> {

        private KeyzeeTermsAndConditions tc;

        /**
         * Constructor to read the element from the Parcel
         *
         * @param source : the serialized data
         */
        public ListenerDialogCondition(Parcel source) {
            // Reads the terms that writeToParcel wrote after the base class data. A null class
            // loader means the default loader is used.
            tc = (KeyzeeTermsAndConditions) source.readParcelable(null);
        }

        public ListenerDialogCondition(KeyzeeTermsAndConditions tc) {
            this.tc = tc;
        }

        @Override
        public boolean onValidate(DialogQuestionBase dialog) {

            // Returns true when the request was sent and false when offline.
            if (AndroidInternetUtils.isConnected(getApplicationContext(), true)) {
                authenticate(tc);
                return true;
            }
            return false;
        }

        @Override
        public void onCancel(DialogQuestionBase dialog) {
            enableButton();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(tc, 0);
        }

        @Override
        public Parcelable.Creator<ListenerDialogCondition> getCreator() {
            return new Parcelable.Creator<ListenerDialogCondition>() {
                public ListenerDialogCondition createFromParcel(Parcel source) {
                    return new ListenerDialogCondition(source);
                }

                public ListenerDialogCondition[] newArray(int size) {
                    return new ListenerDialogCondition[size];
                }
            };
        }
    }

    /**
     * Listener for the first recovery dialog, where the user enters the login. It holds no state,
     * so the Parcel constructor reads nothing.
     */
    private class ListenerAskLogin extends DialogQuestionBase.DialogListener<ListenerAskLogin> implements Serializable {

        /**
         * DEFAULT CONSTRUCTOR
         */
        public ListenerAskLogin() {
            // default constructor
        }

        /**
         * Constructor to read the element from the Parcel
         *
         * @param source : the serialized data
         */
        public ListenerAskLogin(Parcel source) {
        }

        @Override
        public boolean onValidate(DialogQuestionBase dialog) {

            if (AndroidInternetUtils.isConnected(getApplicationContext(), true)) {
                // Casting to DialogAskText means this listener may only be attached to that dialog
                // type.
                String login = ((DialogAskText) dialog).getResult().trim();
                // A blank login shows a toast and returns false. Otherwise the secret question is
                // requested and the loading indicator is shown; the buttons are already disabled
                // by displayAskLogin.
                if (!check(login)) {
                    service.getUserSecretQuestion(login, new SecretQuestionListenerImpl());
                    changeLoading(true);
                    return true;
                } else {
                    AndroidUtils.toastBottom(Login.this, R.string.login_help_error_login).show();
                }
            }
            return false;
        }

        @Override
        public void onCancel(DialogQuestionBase dialog) {
            enableButton();
        }

        @Override
        public Parcelable.Creator<ListenerAskLogin> getCreator() {
            return new Parcelable.Creator<ListenerAskLogin>() {
                public ListenerAskLogin createFromParcel(Parcel source) {
                    return new ListenerAskLogin(source);
                }

                public ListenerAskLogin[] newArray(int size) {
                    return new ListenerAskLogin[size];
                }
            };
        }

    }

    /**
     * Listener for the secret-question dialog; it holds the login to reset and writes it to and
     * reads it from the Parcel.
     */
    private class ListenerSecretQuestion extends DialogQuestionBase.DialogListener<ListenerSecretQuestion> {

        private String login;

        public ListenerSecretQuestion(String login) {
            this.login = login;
        }

        /**
         * Constructor to read the element from the Parcel
         *
         * @param source : the serialized data
         */
        public ListenerSecretQuestion(Parcel source) {
            login = source.readString();
        }

        @Override
        public boolean onValidate(DialogQuestionBase dialog) {
            if (AndroidInternetUtils.isConnected(getApplicationContext(), true)) {
                String secretResponse = ((DialogAskText) dialog).getResult().trim();
                // A blank response only shows a toast. A non-blank one sends the reset request and
                // disables the buttons until ResetPasswordListenerImpl answers.
                if (!secretResponse.equals("")) {

                    service.resetPassword(login, secretResponse, new ResetPasswordListenerImpl());
                    changeLoading(true);
                    disableButton();

                    return true;
                } else {
                    AndroidUtils.toastBottom(Login.this, R.string.login_error_secretResponse_empty).show();
                }
            }
            return false;
        }

        @Override
        public void onCancel(DialogQuestionBase dialog) {
            enableButton();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(login);
        }

        @Override
        public Parcelable.Creator<ListenerSecretQuestion> getCreator() {
            return new Parcelable.Creator<ListenerSecretQuestion>() {
                public ListenerSecretQuestion createFromParcel(Parcel source) {
                    return new ListenerSecretQuestion(source);
                }

                public ListenerSecretQuestion[] newArray(int size) {
                    return new ListenerSecretQuestion[size];
                }
            };
        }
    }

    /**
     * Listener for the device-reset dialog; it holds no state and sends the password and secret
     * response through authenticate(String, String).
     */
    private class ListenerUpdateUuid extends DialogQuestionBase.DialogListener<ListenerUpdateUuid> {

        /**
         * DEFAULT CONSTRUCTOR
         */
        public ListenerUpdateUuid() {
            // default constructor
        }

        /**
         * Constructor to read the element from the Parcel
         *
         * @param source : the serialized data
         */
        public ListenerUpdateUuid(Parcel source) {
        }

        @Override
        public boolean onValidate(DialogQuestionBase dialog) {

            DialogResetUDID dial = (DialogResetUDID) dialog;
            String password = dial.getPassword();
            String response = dial.getResponse();
            // The password is checked before the response, so when both are empty only the
            // password toast appears. The method returns true in every branch.
            if (!password.equals("")) {
                if (!response.equals("")) {
                    // go to the service
                    authenticate(password, response);
                } else {
                    AndroidUtils.toastCenter(getApplicationContext(), R.string.login_error_secretResponse_empty).show();
                }
            } else {
                AndroidUtils.toastCenter(getApplicationContext(), R.string.login_error_userpassword_empty).show();
            }
            return true;
        }

        @Override
        public void onCancel(DialogQuestionBase dialog) {
            enableButton();
        }

        @Override
        public Parcelable.Creator<ListenerUpdateUuid> getCreator() {
            return new Parcelable.Creator<ListenerUpdateUuid>() {
                public ListenerUpdateUuid createFromParcel(Parcel source) {
                    return new ListenerUpdateUuid(source);
                }

                public ListenerUpdateUuid[] newArray(int size) {
                    return new ListenerUpdateUuid[size];
                }
            };
        }

    }

}
