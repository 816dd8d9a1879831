/*
 * Immutable value built for each progress step of a connection: a phase such as SYNC_TO_DEVICE, a
 * sub-status such as BEGIN or FAILED, and an int code.
 */
package be.valrania.mymove.sdk.service.pojo;

import be.valrania.mymove.sdk.enums.KeyzeeConnectionStatus;
import be.valrania.mymove.sdk.enums.KeyzeeConnectionSubStatus;

/**
 * Progress of a connection to the vehicle: the phase, how it went and, on failure, a code.
 */
public final class KeyzeeStatusConnection {

    private KeyzeeConnectionStatus status;
    private KeyzeeConnectionSubStatus sub;
    /**
     * SyncDevice passes 0 for every sub-status except FAILED, where it passes the module code.
     */
    private int errorCode;

    public KeyzeeStatusConnection(KeyzeeConnectionStatus status, KeyzeeConnectionSubStatus sub, int errorCode) {
        this.status = status;
        this.sub = sub;
        this.errorCode = errorCode;
    }

    public KeyzeeConnectionStatus getStatus() {
        return status;
    }

    public KeyzeeConnectionSubStatus getSub() {
        return sub;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
