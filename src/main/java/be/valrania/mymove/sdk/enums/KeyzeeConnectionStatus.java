/*
 * ordinal() follows the listed order, so a later phase has a higher ordinal.
 */
package be.valrania.mymove.sdk.enums;

/**
 * Phase of a key connection, in the order they run.
 */
public enum KeyzeeConnectionStatus {

    SEARCHING_FOR_DEVICE,
    CONNECTING_TO_DEVICE,
    AUTHENTICATING_TO_DEVICE,
    SYNC_TO_DEVICE
}
