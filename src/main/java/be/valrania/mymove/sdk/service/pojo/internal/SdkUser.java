/*
 * Serializable session holder: the KeyzeeUser and token from the constructor, plus login, password
 * and device change count set afterwards through setters. The token and those three fields can
 * change; the user is fixed.
 */
package be.valrania.mymove.sdk.service.pojo.internal;

import be.valrania.mymove.sdk.service.pojo.KeyzeeToken;
import be.valrania.mymove.sdk.service.pojo.KeyzeeUser;

import java.io.Serializable;

/**
 * The signed-in user as the SDK keeps it: the public user, the session token and the
 * credentials used to sign in again when the token is refused.
 */
public final class SdkUser implements Serializable {

	private static final long serialVersionUID = -1262950722390466208L;

	private KeyzeeUser user;

	private KeyzeeToken token;

	/**
	 * Login and password stay null until their setters run.
	 */
	private String login;

	private String password;

	/**
	 * Null until setDeviceChangeCount is called.
	 */
	private Long deviceChangeCount;

	public SdkUser(KeyzeeUser user, KeyzeeToken token) {
		this.user = user;
		this.token = token;
	}

	public KeyzeeUser getUser() {
		return user;
	}

	public KeyzeeToken getToken() {
		return token;
	}

	public void setToken(KeyzeeToken token) {
		this.token = token;
	}

	/**
	 * @return the token value, or null without a token
	 */
	public String getTokenValue() {
		// Shortcut that tolerates a missing token, so callers can test for it and read its value
		// in one call.
		return token == null ? null : token.getValue();
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Long getDeviceChangeCount() {
		return deviceChangeCount;
	}

	public void setDeviceChangeCount(Long deviceChangeCount) {
		this.deviceChangeCount = deviceChangeCount;
	}
}
