/*
 * An enum of three alignments whose JSON form is each constant's value string. fromValue turns a
 * string back into a constant and throws IllegalArgumentException when none matches, including for
 * null.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum Alignment {
    LEFT("LEFT"),

    CENTER("CENTER"),

    RIGHT("RIGHT");

    private String value;

    private Alignment(String value) {
        this.value = value;
    }

    @JsonValue
    public final String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf( value);
    }

    @JsonCreator
    public static Alignment fromValue(String value) {
        Alignment[] alignments = values();
        int count = alignments.length;

        for(int i = 0; i < count; ++i) {
            Alignment b = alignments[i];
            // The match is case-sensitive: "center" matches no constant and ends in the throw
            // below.
            if (b.value.equals(value)) {
                return b;
            }
        }

        throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
}
