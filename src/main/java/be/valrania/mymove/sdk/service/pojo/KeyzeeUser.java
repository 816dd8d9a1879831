/*
 * Immutable snapshot of the signed-in user, built in one constructor call: id, login, language as
 * a Locale, role, terms and the internal SdkAccount. It is Serializable as a whole, so every field
 * type, SdkAccount included, has to be Serializable for the user to be written out.
 */
package be.valrania.mymove.sdk.service.pojo;

import be.valrania.mymove.sdk.enums.KeyzeeRole;
import be.valrania.mymove.sdk.service.pojo.internal.SdkAccount;

import java.io.Serializable;
import java.util.Locale;

/**
 * The signed-in user, with the terms he accepted and his account.
 */
public final class KeyzeeUser implements Serializable {

    private static final long serialVersionUID = -5427336010862400358L;

    private Long id;
    private String login;
    /**
     * Kept as a Locale rather than a string, so callers can use it directly for locale-aware
     * formatting.
     */
    private Locale language;
    private KeyzeeRole role;
    private KeyzeeTermsAndConditions termsAndConditions;
    private SdkAccount account;

    public KeyzeeUser(Long id, String login, Locale language, KeyzeeRole role,
            KeyzeeTermsAndConditions termsAndConditions, SdkAccount account) {
        this.id = id;
        this.login = login;
        this.language = language;
        this.role = role;
        this.termsAndConditions = termsAndConditions;
        this.account = account;
    }

    public Long getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public Locale getLanguage() {
        return language;
    }

    public KeyzeeRole getRole() {
        return role;
    }

    public KeyzeeTermsAndConditions getTermsAndConditions() {
        return termsAndConditions;
    }

    public SdkAccount getAccount() {
        return account;
    }
}
