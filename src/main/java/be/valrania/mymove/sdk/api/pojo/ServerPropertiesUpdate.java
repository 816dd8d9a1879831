/*
 * Two flags read from the authentication answer. A flag whose setter never runs stays false, which
 * means that download is not requested.
 */
package be.valrania.mymove.sdk.api.pojo;

/**
 * Tells at authentication whether the cached damage definitions and FAQs must be downloaded again.
 */
public class ServerPropertiesUpdate {

    private boolean damageUpdateAvailable;
    private boolean faqUpdateAvailable;

    public boolean isDamageUpdateAvailable() {
        return damageUpdateAvailable;
    }

    public void setDamageUpdateAvailable(boolean damageUpdateAvailable) {
        this.damageUpdateAvailable = damageUpdateAvailable;
    }

    public boolean isFaqUpdateAvailable() {
        return faqUpdateAvailable;
    }

    public void setFaqUpdateAvailable(boolean faqUpdateAvailable) {
        this.faqUpdateAvailable = faqUpdateAvailable;
    }
}
