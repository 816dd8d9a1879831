/*
 * Signs a user in on a background task, either with a token or with a login and password, then
 * makes sure the damage definitions and FAQ list are in the cache. call() asks the server, records
 * the connected user and device change count, and refreshes each cached list when the server flags
 * an update or nothing is cached yet. callUpdate() then routes the outcome: success goes to
 * onCorrect, while error codes lead to a secret-question prompt, a terms prompt, an error, or a
 * sign-in from a cached user whose stored password matches.
 */
package be.valrania.mymove.sdk.service.impl;

import be.valrania.mymove.sdk.api.pojo.ServerTc;
import be.valrania.mymove.sdk.api.result.Response;
import be.valrania.mymove.sdk.api.result.RsAuthentification;
import be.valrania.mymove.sdk.api.result.RsDamageDefinition;
import be.valrania.mymove.sdk.api.result.RsFaq;
import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.listener.AuthenticateListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions;
import be.valrania.mymove.sdk.service.pojo.KeyzeeFaq;
import be.valrania.mymove.sdk.service.pojo.PojoConverter;
import be.valrania.mymove.sdk.service.pojo.internal.SdkAccount;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;

import java.util.List;

import org.json.JSONException;

/**
 * Permet d'authentifier un utilisateur au prêt de son username/password ou de son token
 */
final class AsyncAuthenticate extends AsyncKeyzee<RsAuthentification, AuthenticateListener> {
    /**
     * Only one of token or login/password is set, depending on which constructor ran; the other
     * stays null and is still passed to the server call.
     */
    private String token, login, password, secretResponse;
    private Long userCurrentTcId;
    /**
     * Null until call() has a complete server result; onCorrect treats a null value as an invalid
     * result.
     */
    private SdkUser userConnected;

    /**
     * Stays false unless call() reaches the device check, so error paths report false to the
     * listener.
     */
    private boolean otherDeviceDetectedSince = false;

    public AsyncAuthenticate(ServiceKeyzeeImpl service, String token, String secretResponse, Long userCurrentTcId, AuthenticateListener listener) {
        super(service, listener);
        this.token = token;
        this.secretResponse = secretResponse;
        this.userCurrentTcId = userCurrentTcId;
    }

    public AsyncAuthenticate(ServiceKeyzeeImpl service, String login, String password, String secretResponse, Long userCurrentTcId, AuthenticateListener listener) {
        super(service, listener);
        this.login = login;
        this.password = password;
        this.secretResponse = secretResponse;
        this.userCurrentTcId = userCurrentTcId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The current session is ended first; a user is set again only by call() or by the
        // cached-user fallback in callUpdate().
        service.endUserSession();
    }

    @Override
    protected void call() throws KeyzeeException, JSONException {
        // userConnected is passed as it stands, which is null unless call() has already run on
        // this instance.
        response = userFromServer(token, login, password, secretResponse, userCurrentTcId, userConnected);
        if (response.isCorrect()) {
            RsAuthentification result = response.getResult();
            // A correct response missing the user or the properties-update block counts as failure
            // with state 20002, a code the cached-user fallback in callUpdate() handles.
            if (result == null || result.getUser() == null || result.getPropertiesUpdate() == null) {
                throwEx(new State(20002));
            } else {
                // Correctement authentifie
                initUser(token, login, password, result.getUser(), result.getToken());
                userConnected = cache.getSdkUser();

                // Sauvegarde du détail de la device du login
                otherDeviceDetectedSince = userUserAnotherDeviceSince(userConnected, result.getDeviceDetails());
                userConnected.setDeviceChangeCount(result.getDeviceDetails().getDeviceChangeCount());
                service.saveUser();

                SdkAccount sdkAccount = cache.getSdkAccount();

                // Recuperation des donnees des degats
                KeyzeeDamageDefinitions keyzeeDamage = cache.getSdkDamageDefinitions(userConnected, sdkAccount);
                // Definitions are fetched again when the server reports an update or nothing is
                // cached for this user and account; a correct response with no body gives 20003,
                // and a server error passes on its own state.
                if (result.getPropertiesUpdate().isDamageUpdateAvailable() || keyzeeDamage == null) {
                    Response<RsDamageDefinition> resDamageDef = serviceApi.getDamageDefinition(userConnected);
                    if (resDamageDef.isCorrect()) {
                        if (resDamageDef.getResult() != null) {
                            keyzeeDamage = PojoConverter.convert(resDamageDef.getResult());
                            cache.saveSdkDamageDefinitions(userConnected, sdkAccount, keyzeeDamage);
                        } else {
                            throwEx(20003);
                        }
                    } else {
                        throwEx(resDamageDef.getServerError().getState());
                    }
                }
                // Whether loaded from cache or fetched, the definitions become the current ones in
                // the cache.
                cache.setSdkDamageDefinitions(keyzeeDamage);

                // Recuperationdu faq.
                List<KeyzeeFaq> faqs = cache.getSdkFaqs(userConnected, sdkAccount);
                // Same refresh rule as the damage definitions, but an empty body reports 20002
                // instead of 20003.
                if (result.getPropertiesUpdate().isFaqUpdateAvailable() || faqs == null) {
                    Response<RsFaq> resFaqs = serviceApi.getFaqs(userConnected);
                    if (resFaqs.isCorrect()) {
                        if (resFaqs.getResult() != null) {
                            faqs = resFaqs.getResult().getFaqs();
                            cache.saveSdkFaqs(userConnected, sdkAccount, faqs);
                        } else {
                            throwEx(20002);
                        }
                    } else {
                        throwEx(resFaqs.getServerError().getState());
                    }
                }
                cache.setSdkFaqs(faqs);
            }
        }
        // publishProgress runs whether or not the response was correct, so both outcomes go on to
        // the progress step.
        publishProgress();
    }

    @Override
    protected void callUpdate() throws KeyzeeException {
        if (response.isCorrect()) {
            onCorrect();
        } else {
            switch (this.stateServer.getErrorCode()) {
                // Both codes lead to the secret-question prompt.
                case 1600: // DEMANDE de secret response
                case 1502:
                    onSecretResponseRequest();
                    break;

                // For these codes, a user cached under the entered login is signed in anyway when
                // the entered password is the one stored for him. The listener receives true as
                // the second argument. With token login, this.login is null.
                case 20002: // Une exception a été lancée depuis call()
                case 20100:
                case 20101:
                case 20102:
                    SdkUser unknowUser = cache.getUser(this.login);
                    // A token login has a null password, so it always ends in onError here.
                    if (unknowUser != null && this.password != null && this.password.equals(unknowUser.getPassword())) {
                        unknowUser.setLogin(this.login);
                        unknowUser.setPassword(this.password);
                        service.initUser(unknowUser, true);
                        if (listener != null) {
                            listener.onAuthenticated(unknowUser.getUser(), true, otherDeviceDetectedSince);
                        }
                    } else {
                        onError(this.stateServer);
                    }
                    break;

                case 901: // Devoir accepter une nouvelle TC.
                    onNeedToAcceptTc();
                    break;

                // Code 704 goes straight to onError instead of the base class handling used for
                // unlisted codes.
                case 704:
                    onError(this.stateServer);
                    break;

                default:
                    super.callUpdate();
                    break;
            }
        }
    }

    @Override
    protected void onCorrect() throws KeyzeeException {
        super.onCorrect();
        // The false second argument marks a sign-in confirmed by the server, unlike the
        // cached-user fallback in callUpdate(), which passes true.
        if (userConnected == null) onInvalidResult();
        else if (listener != null) {
            listener.onAuthenticated(userConnected.getUser(), false, otherDeviceDetectedSince);
        }
    }

    /**
     * Permet d'envoyer la l'etat et la question que l'utilisateur micro on recu
     */
    private void onSecretResponseRequest() {
        // A missing result or a question flagged by check() ends in onInvalidResult; otherwise the
        // listener gets the server state with the question.
        if (response.getResult() == null
                || check(response.getResult().getSecretQuestion())) {
            onInvalidResult();
        } else if (listener != null) {
            listener.onSecretResponseRequest(stateServer, response.getResult().getSecretQuestion());
        }
    }

    /**
     * Permet d'envoyer la l'etat et la question que l'utilisateur micro une TC
     */
    private void onNeedToAcceptTc() {
        if (response.getResult() == null || response.getResult().getTc() == null) {
            onInvalidResult();
        } else if (listener != null) {
            // The server terms object is converted to the SDK type before reaching the listener.
            ServerTc sTc = response.getResult().getTc();
            listener.onNeedToAcceptTc(stateServer, PojoConverter.convert(sTc));
        }
    }

    @Override
    protected void onPostExecute(Void arg) {
        // Completion only writes a line to standard output.
        System.out.println("fini");
    }
}
