package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Type of the transaction/card payment operation.
 */
public enum TransactionType {
  PURCHASE("PURCHASE"),
  REFUND("REFUND"),
  REVERSAL("REVERSAL"),
  SCA_REQUEST("SCA_REQUEST"),
  PIN_RETRY("PIN_RETRY");

  private String value;

  TransactionType(final String value) {
    this.value = value;
  }

  /**
   * Factory to create new transaction type.
   *
   * @param value string value
   * @return transaction type
   */
  @JsonCreator
  public static TransactionType fromValue(final String value) {
    // Exact, case-sensitive match on the wire string. An unknown or null value throws, which fails
    // Jackson deserialisation.
    for (final TransactionType b : TransactionType.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }

  /**
   * Serialised as the value string, which here equals each constant's name.
   */
  @JsonValue
  public final String getValue() {
    return value;
  }

  @Override
  public final String toString() {
    return String.valueOf(value);
  }
}
