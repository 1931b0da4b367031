/*
 * Lists the five possible purchase statuses. Jackson writes each one as its string through
 * getValue and reads it back through fromValue.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum PurchaseStatus {
    
    AUTHORISED("AUTHORISED"),
    
    PAID("PAID"),
    
    DECLINED("DECLINED"),
    
    CANCELLED("CANCELLED"),
    
    NO_RESULT("NO_RESULT");

    private String value;

    PurchaseStatus(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    /**
     * Matches exactly and case-sensitively against each constant's string. "paid", an unknown
     * string and null all throw IllegalArgumentException.
     */
    @JsonCreator
    public static PurchaseStatus fromValue(String value) {
        for (PurchaseStatus b : PurchaseStatus.values()) {
            if (b.value.equals(value)) {
                return b;
            }
        }
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
}
