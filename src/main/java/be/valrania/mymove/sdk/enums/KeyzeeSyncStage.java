/*
 * Four done markers, one per check-in or check-out step, in sequence order.
 */
package be.valrania.mymove.sdk.enums;

/**
 * Module transaction of a reservation that a push delivered to the server.
 */
public enum KeyzeeSyncStage {

    CHECKING_IN_DONE,
    POST_CHECKING_IN_DONE,
    CHECKING_OUT_DONE,
    POST_CHECKING_OUT_DONE
}
