/*
 * One getter and setter per block of the authentication answer. Which blocks are filled depends on
 * the server error code, so callers choose fields by that code and must expect nulls in the rest.
 * tc exists both here and inside ServerUser; the top-level one is the one expected on 901.
 */
package be.valrania.mymove.sdk.api.result;

import be.valrania.mymove.sdk.api.pojo.ServerDeviceDetails;
import be.valrania.mymove.sdk.api.pojo.ServerPropertiesUpdate;
import be.valrania.mymove.sdk.api.pojo.ServerTc;
import be.valrania.mymove.sdk.api.pojo.ServerToken;
import be.valrania.mymove.sdk.api.pojo.ServerUser;

/**
 * Result of authenticate / authenticateToken. On error 901 only tc is expected, on 1502/1600 only
 * secretQuestion.
 */
public class RsAuthentification {

    private ServerTc tc;
    private ServerUser user;
    /**
     * Separate from the token field of the Response envelope. Both may be set, and nothing here
     * keeps them in step.
     */
    private ServerToken token;
    private ServerDeviceDetails deviceDetails;
    private ServerPropertiesUpdate propertiesUpdate;
    private String secretQuestion;

    public ServerTc getTc() {
        return tc;
    }

    public void setTc(ServerTc tc) {
        this.tc = tc;
    }

    public ServerUser getUser() {
        return user;
    }

    public void setUser(ServerUser user) {
        this.user = user;
    }

    public ServerToken getToken() {
        return token;
    }

    public void setToken(ServerToken token) {
        this.token = token;
    }

    public ServerDeviceDetails getDeviceDetails() {
        return deviceDetails;
    }

    public void setDeviceDetails(ServerDeviceDetails deviceDetails) {
        this.deviceDetails = deviceDetails;
    }

    public ServerPropertiesUpdate getPropertiesUpdate() {
        return propertiesUpdate;
    }

    public void setPropertiesUpdate(ServerPropertiesUpdate propertiesUpdate) {
        this.propertiesUpdate = propertiesUpdate;
    }

    public String getSecretQuestion() {
        return secretQuestion;
    }

    public void setSecretQuestion(String secretQuestion) {
        this.secretQuestion = secretQuestion;
    }
}
