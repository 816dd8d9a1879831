/*
 * Holds the FAQ list by reference. It is null until setFaqs runs, so an absent list and an empty
 * list differ.
 */
package be.valrania.mymove.sdk.api.result;

import be.valrania.mymove.sdk.service.pojo.KeyzeeFaq;

import java.util.List;

/**
 * Result of faqs.
 */
public class RsFaq {

    private List<KeyzeeFaq> faqs;

    public List<KeyzeeFaq> getFaqs() {
        return faqs;
    }

    public void setFaqs(List<KeyzeeFaq> faqs) {
        this.faqs = faqs;
    }
}
