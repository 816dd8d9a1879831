/*
 * Immutable code with an optional detail. For example, code 4250 without a detail prints "4250",
 * and with detail "x" prints "4250: x".
 */
package be.valrania.mymove.sdk.ex;

/**
 * Error of the Bluetooth module (1350-1352, 3300, 4250, 4251, 4300...). The detail is the raw module
 * text or exception message that caused it, kept for the logs.
 */
public class StateModule {

    private final int code;
    private final String detail;

    public StateModule(int code) {
        // A null detail makes toString print only the code.
        this(code, null);
    }

    public StateModule(int code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return detail == null ? String.valueOf(code) : code + ": " + detail;
    }
}
