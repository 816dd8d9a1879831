/*
 * Success callback returning the login with its secret question; failures use KeyzeeListener.
 */
package be.valrania.mymove.sdk.service.listener;

/**
 * Secret question of a user, asked before a password reset.
 */
public interface SecretQuestionListener extends KeyzeeListener {

    void onSecretQuestion(String login, String secretQuestion);
}
