/*
 * Success callback of a password reset; failures use the KeyzeeListener methods.
 */
package be.valrania.mymove.sdk.service.listener;

/**
 * Outcome of a password reset.
 */
public interface ResetPasswordListener extends KeyzeeListener {

    void onResetPassword();
}
