package com.quavavia.missinginformation.model;

import io.realm.RealmObject;
import io.realm.annotations.Required;
import lombok.Getter;
import lombok.Setter;
import org.jetbrains.annotations.NotNull;

/**
 * A single FAQ entry: a key, its question and its answer.
 */

public class FaqEntry extends RealmObject {

    /**
     * Key of the entry.
     */
    @Getter
    @Setter
    @Required
    private String key;

    /**
     * The question.
     */
    @Getter
    @Setter
    @Required
    private String question;

    /**
     * This would hold the answer to the question.
     */
    @Getter
    @Setter
    @Required
    private String answer;

    public FaqEntry() {
        this("", "", "");
    }

    public FaqEntry(@NotNull String key, @NotNull String question, @NotNull String answer) {
        this.key = key;
        this.question = question;
        this.answer = answer;
    }
}
