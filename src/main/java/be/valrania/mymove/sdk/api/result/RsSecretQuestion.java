/*
 * Holder of a single question string, which is null until setSecretQuestion runs.
 */
package be.valrania.mymove.sdk.api.result;

/**
 * Result of secretQuestion.
 */
public class RsSecretQuestion {

    private String secretQuestion;

    public String getSecretQuestion() {
        return secretQuestion;
    }

    public void setSecretQuestion(String secretQuestion) {
        this.secretQuestion = secretQuestion;
    }
}
