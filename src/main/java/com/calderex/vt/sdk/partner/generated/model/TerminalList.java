/*
 * Pairs a tofNumber string with a list of TerminalOverview entries and has the same shape and
 * behaviour as TerminalCreationList. Jackson writes tofNumber then terminals, nulls included, and
 * reads through the setters, while the fluent methods return this for chaining. equals and
 * hashCode both use the two fields, so two objects with the same tofNumber and the same terminals
 * in the same order are equal.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A TOF number together with its list of terminals.
 */
@JsonPropertyOrder({
  TerminalList.JSON_PROPERTY_TOF_NUMBER,
  TerminalList.JSON_PROPERTY_TERMINALS
})
public final class TerminalList {
  public static final String JSON_PROPERTY_TERMINALS = "terminals";

  public static final String JSON_PROPERTY_TOF_NUMBER = "tofNumber";

  private String tofNumber;
  // An empty list by default; setTerminals and terminals may overwrite it with null, which
  // addTerminalsItem then replaces with a fresh list.
  private List<TerminalOverview> terminals = new ArrayList<>();

  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

  public final TerminalList addTerminalsItem(final TerminalOverview terminalsItem) {
    if (this.terminals == null) {
      this.terminals = new ArrayList<>();
    }
    this.terminals.add(terminalsItem);
    return this;
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || TerminalList.class != o.getClass()) {
      return false;
    }
    final TerminalList terminalList = (TerminalList) o;
    // List equality is element by element and order-sensitive, so terminals [a, b] and [b, a] make
    // the two objects unequal.
    return Objects.equals(this.tofNumber, terminalList.tofNumber)
        && Objects.equals(this.terminals, terminalList.terminals);
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_TERMINALS)
  @Nonnull
  public final List<TerminalOverview> getTerminals() {
    return terminals;
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_TOF_NUMBER)
  @Nonnull
  public final String getTofNumber() {
    return tofNumber;
  }

  @Override
  public final int hashCode() {
    return Objects.hash(tofNumber, terminals);
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_TERMINALS)
  public final void setTerminals(final List<TerminalOverview> terminals) {
    // Keeps the caller's list itself, not a copy, so later changes to that list show up here.
    this.terminals = terminals;
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_TOF_NUMBER)
  public final void setTofNumber(final String tofNumber) {
    this.tofNumber = tofNumber;
  }

  public final TerminalList terminals(final List<TerminalOverview> terminals) {
    this.terminals = terminals;
    return this;
  }

  @Override
  public final String toString() {
    // A tofNumber of null prints as "tofNumber: null" through toIndentedString.
    return "class TerminalList {\n    tofNumber: " + toIndentedString(tofNumber)
        + "\n    terminals: " + toIndentedString(terminals) + "\n}";
  }

  public final TerminalList tofNumber(final String tofNumber) {
    this.tofNumber = tofNumber;
    return this;
  }
}
