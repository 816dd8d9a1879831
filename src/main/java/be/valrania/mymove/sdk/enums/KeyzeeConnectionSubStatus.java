/*
 * The values are not in one progression, so compare them by identity, not by ordinal.
 */
package be.valrania.mymove.sdk.enums;

/**
 * Progress inside a connection phase. FAILED and CANCELED end the connection.
 */
public enum KeyzeeConnectionSubStatus {

    BEGIN,
    SUCCESSFUL,
    FAILED,
    CANCELED,
    SKIPPED,
    ADAPTER_ON,
    ADAPTER_RESTARTING,
    ADAPTER_NOT_COMPATIBLE,
    API_NOT_COMPATIBLE
}
