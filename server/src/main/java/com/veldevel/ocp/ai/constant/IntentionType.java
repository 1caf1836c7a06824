/*
 * Enumerates intention categories; Jackson writes each as its value string and reads strings back
 * through fromValue.
 */
package com.veldevel.ocp.ai.constant;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

@Getter
public enum IntentionType {

    OB_QUESTION("OB_QUESTION"),

    SMALL_TALK("SMALL_TALK"),

    UNKNOWN("UNKNOWN"),
    ;

    private final String value;

    IntentionType(String value) {
        this.value = value;
    }

    @JsonValue
    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @JsonCreator
    public static IntentionType fromValue(String value) {
        // Matching ignores case, and unmatched or null input yields UNKNOWN instead of an
        // exception: "ob_question" gives OB_QUESTION, "chat" gives UNKNOWN.
        for (IntentionType b : IntentionType.values()) {
            if (String.valueOf(b.value).equalsIgnoreCase(value)) {
                return b;
            }
        }
        return UNKNOWN;
    }

}
