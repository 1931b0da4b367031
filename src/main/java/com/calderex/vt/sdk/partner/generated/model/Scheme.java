/*
 * Enumerates the card schemes this model accepts, each mapped to the string that stands for it in
 * JSON; getValue writes that string and fromValue turns it back into the constant.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum Scheme {
  VISA("VISA"),
  
  MASTERCARD("MASTERCARD"),
  
  MAESTRO("MAESTRO"),
  
  DANKORT("DANKORT"),
  
  GIROCARD("GIROCARD"),
  
  BANCOMAT("BANCOMAT"),
  
  BANKAXEPT("BANKAXEPT"),
  
  JCB("JCB"),
  
  AMEX("AMEX"),
  
  CUP("CUP"),
  
  DANMOENT("DANMOENT"),
  
  FORBRUGSFORENINGEN("FORBRUGSFORENINGEN");

  private String value;

  Scheme(String value) {
    this.value = value;
  }

  /**
   * Matching is exact and case-sensitive. An unknown string or null ends in
   * IllegalArgumentException, which makes deserialization of the enclosing object fail.
   */
  @JsonCreator
  public static Scheme fromValue(String value) {
    for (Scheme b : Scheme.values()) {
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
