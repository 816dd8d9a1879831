/*
 * Mutable bean for the account block, filled field by field through its setters. id stays 0 if
 * setId is never called.
 */
package be.valrania.mymove.sdk.api.pojo;

/**
 * "account" object of the server user.
 */
public class ServerAccount {

    private long id;
    private String name;
    private String callCenterNumber;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCallCenterNumber() {
        return callCenterNumber;
    }

    public void setCallCenterNumber(String callCenterNumber) {
        this.callCenterNumber = callCenterNumber;
    }
}
