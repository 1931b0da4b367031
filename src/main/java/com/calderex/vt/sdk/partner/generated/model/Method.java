/*
 * Maps the wire string of a payment method to a constant and back: Jackson reads through fromValue
 * and writes getValue.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Payment method of a transaction. Its wire value also picks the ResultData subtype.
 */
public enum Method {
  CARD("CARD");

  private String value;

  Method(final String value) {
    this.value = value;
  }

  @JsonCreator
  public static Method fromValue(final String value) {
    // Matches the exact, case-sensitive string; anything else, including null, throws
    // IllegalArgumentException.
    for (final Method b : Method.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }

  @JsonValue
  public final String getValue() {
    return value;
  }

  @Override
  public final String toString() {
    return String.valueOf(value);
  }
}
