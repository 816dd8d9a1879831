/*
 * Immutable value set in one constructor call. Every field is a reference type, so any of them may
 * be null if null is passed. versionNumber is a String, so it compares as text, not as a number.
 */
package be.valrania.mymove.sdk.api.pojo;

/**
 * Terms and conditions as the server sends them; termsAndConditions is HTML.
 */
public class ServerTc {

    private final Long id;
    private final String termsAndConditions;
    private final String versionNumber;

    public ServerTc(Long id, String termsAndConditions, String versionNumber) {
        this.id = id;
        this.termsAndConditions = termsAndConditions;
        this.versionNumber = versionNumber;
    }

    public Long getId() {
        return id;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public String getVersionNumber() {
        return versionNumber;
    }
}
