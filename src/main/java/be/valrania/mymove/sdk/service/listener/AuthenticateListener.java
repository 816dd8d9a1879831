package be.valrania.mymove.sdk.service.listener;

import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.pojo.KeyzeeTermsAndConditions;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUser;

/**
 * Outcome of an authentication.
 */
public interface AuthenticateListener extends KeyzeeListener {

    /**
     * outOfSync is true when the server gave no usable answer and the cached user was signed in.
     */
    void onAuthenticated(KeyzeeUser user, boolean outOfSync, boolean otherDeviceDetectedSince);

    /**
     * Codes 1502 / 1600: the user must answer the secret question.
     */
    void onSecretResponseRequest(State state, String question);

    /**
     * Code 901: the user must accept the new terms and conditions.
     */
    void onNeedToAcceptTc(State state, KeyzeeTermsAndConditions tc);
}
