/*
 * Immutable Serializable wrapper around the token string, set once by the constructor and read
 * through getValue.
 */
package be.valrania.mymove.sdk.service.pojo;

import java.io.Serializable;

/**
 * Session token sent with every server call.
 */
public final class KeyzeeToken implements Serializable {

    private static final long serialVersionUID = 8851210407306527781L;

    private String value;

    public KeyzeeToken(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
