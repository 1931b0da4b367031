/*
 * Fixed set of refund outcomes, each mapped to an identical JSON string; Jackson reads them
 * through fromValue and writes them through getValue.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum RefundStatus {
  AUTHORISED("AUTHORISED"),
  REFUNDED("REFUNDED"),
  DECLINED("DECLINED"),
  CANCELLED("CANCELLED"),
  MISSING("MISSING"),
  NO_RESULT("NO_RESULT");

  private String value;

  RefundStatus(String value) {
    this.value = value;
  }

  /**
   * Matches the exact, case-sensitive string; null or any other text throws
   * IllegalArgumentException, which fails the JSON read.
   */
  @JsonCreator
  public static RefundStatus fromValue(String value) {
    for (RefundStatus b : RefundStatus.values()) {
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
