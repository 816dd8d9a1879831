/*
 * Immutable holder of one FAQ entry's title, subject and content, all set once by the constructor.
 */
package be.valrania.mymove.sdk.service.pojo;

import java.io.Serializable;

/**
 * One question of the FAQ. Serializable only: it travels in Intents as a Serializable extra.
 */
public final class KeyzeeFaq implements Serializable {

    /**
     * The fixed serialVersionUID lets stored instances still deserialize while the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 2250993806409232437L;

    private String title;
    private String subject;
    private String content;

    public KeyzeeFaq(String title, String subject, String content) {
        this.title = title;
        this.subject = subject;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
