/*
 * Asks the server to reset the password of a login, using the answer to the secret question. This
 * is a single call, with no session retry loop.
 */
package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.service.listener.ResetPasswordListener;

import java.util.Locale;

import org.json.JSONException;

/**
 * Asks the server for a new password, given the answer to the secret question. No session is
 * needed.
 */
final class AsyncResetPassword extends AsyncKeyzee<Void, ResetPasswordListener> {
    private String login, secretResponse;

    public AsyncResetPassword(ServiceKeyzeeImpl service, String login, String secretResponse, ResetPasswordListener listener) {
        super(service, listener);
        this.login = login;
        this.secretResponse = secretResponse;
    }

    @Override
    protected void call() throws KeyzeeException, JSONException {
        // Either argument failing check stops the task with code 20001 before the server is
        // reached.
        if (check(login) || check(secretResponse)) {
            throwEx(20001);
        }
        // The phone's language code is sent, presumably for any text the server returns; the app's
        // api key goes with it.
        response = serviceApi.resetPassword(login, SdkParameter.apiKey, secretResponse, Locale.getDefault().getLanguage());
        publishProgress();
    }

    @Override
    protected void onCorrect() throws KeyzeeException {
        super.onCorrect();
        // The listener gets no data, only the signal that the server accepted the reset.
        if (listener != null) {
            listener.onResetPassword();
        }
    }
}
