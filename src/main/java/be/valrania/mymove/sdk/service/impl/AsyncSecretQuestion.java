/*
 * Fetches the secret question of a login, in the phone's language, without a session. The listener
 * gets the login back with the question, so it can go straight on to AsyncResetPassword.
 */
package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.api.result.RsSecretQuestion;
import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.service.listener.SecretQuestionListener;

import java.util.Locale;

import org.json.JSONException;

/**
 * The secret question of a login, asked before a password reset. No session is needed.
 */
final class AsyncSecretQuestion extends AsyncKeyzee<RsSecretQuestion, SecretQuestionListener> {
    private String login;

    public AsyncSecretQuestion(ServiceKeyzeeImpl service, String login, SecretQuestionListener listener) {
        super(service, listener);
        this.login = login;
    }

    @Override
    protected void call() throws KeyzeeException, JSONException {
        // A login that fails check stops the task with code 20001 before the server is reached.
        if (check(login)) {
            throwEx(20001);
        }
        response = serviceApi.getSecretQuestion(login, SdkParameter.apiKey, Locale.getDefault().getLanguage());
        publishProgress();
    }

    @Override
    protected void onCorrect() throws KeyzeeException {
        super.onCorrect();
        // A correct status with no result body is still reported as an invalid result, so the
        // listener never gets a null question.
        if (response.getResult() == null) {
            onInvalidResult();
        } else if (listener != null) {
            listener.onSecretQuestion(login, response.getResult().getSecretQuestion());
        }
    }
}
