package be.valrania.mymove.sdk.service.pojo;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Session token sent with every server call.
 */
public final class KeyzeeToken implements Serializable {

    private static final long serialVersionUID = 8851210407306527781L;

    private String value;
    private DateTime expirationDate;

    public KeyzeeToken(String value, DateTime expirationDate) {
        this.value = value;
        this.expirationDate = expirationDate;
    }

    public String getValue() {
        return value;
    }
}
