/*
 * Generic envelope filled by the parser with the server error, the token, the authentication flag
 * and the typed result. isCorrect decides success from the error alone. A result may be set
 * alongside a non-zero error, so callers test isCorrect before trusting it.
 */
package be.valrania.mymove.sdk.api.result;

import be.valrania.mymove.sdk.api.pojo.ServerError;
import be.valrania.mymove.sdk.api.pojo.ServerToken;

/**
 * Parsed response envelope: the server error, an optional refreshed token and the result of the
 * call.
 */
public class Response<T> {

    private T result;
    private ServerError serverError;
    private ServerToken token;
    private boolean authenticated;

    /**
     * True when the server reported error 0, or when no server error was set at all (responses
     * without an envelope, or nothing sent yet).
     */
    public boolean isCorrect() {
        // For example, error 3 gives false, while error 0 or no serverError at all gives true.
        return serverError == null || serverError.getState().getErrorCode() == 0;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public ServerError getServerError() {
        return serverError;
    }

    public void setServerError(ServerError serverError) {
        this.serverError = serverError;
    }

    public ServerToken getToken() {
        return token;
    }

    public void setToken(ServerToken token) {
        this.token = token;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
