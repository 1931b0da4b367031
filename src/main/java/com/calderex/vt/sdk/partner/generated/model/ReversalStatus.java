/*
 * Lists the five outcomes a reversal can report, each paired with the exact string used for it in
 * JSON, which getValue writes and fromValue reads back.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The status of the reversed transaction
 */
public enum ReversalStatus {
  REVERSED("REVERSED"),
  
  DECLINED("DECLINED"),
  
  MISSING("MISSING"),
  
  UNSUPPORTED("UNSUPPORTED"),
  
  ALREADY_REVERSED("ALREADY_REVERSED");

  private String value;

  ReversalStatus(String value) {
    this.value = value;
  }

  /**
   * Jackson calls this to read a status. It scans values() for an exact, case-sensitive match and
   * throws IllegalArgumentException for anything else, null included, so "reversed" is rejected.
   */
  @JsonCreator
  public static ReversalStatus fromValue(String value) {
    for (ReversalStatus b : ReversalStatus.values()) {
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
