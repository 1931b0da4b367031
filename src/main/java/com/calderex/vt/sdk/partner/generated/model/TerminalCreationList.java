/*
 * Holds a tofNumber string and a list of TerminalOverview entries, and maps them to JSON through
 * Jackson. Jackson writes tofNumber before terminals and writes both even when null. Values arrive
 * either through the fluent methods, which return this so calls chain, or through the annotated
 * setters Jackson uses when reading. The getters supply the values when writing. equals and
 * hashCode compare both fields by value, and toString nests each terminal's text with extra
 * indentation.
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
  TerminalCreationList.JSON_PROPERTY_TOF_NUMBER,
  TerminalCreationList.JSON_PROPERTY_TERMINALS
})
public final class TerminalCreationList {
  public static final String JSON_PROPERTY_TERMINALS = "terminals";

  public static final String JSON_PROPERTY_TOF_NUMBER = "tofNumber";

  private String tofNumber;
  // Starts as an empty list so addTerminalsItem works on a fresh object, though the setters can
  // still replace it with null.
  private List<TerminalOverview> terminals = new ArrayList<>();

  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces, so a nested object's multi-line text
    // lines up under its field label; a null value prints as "null".
    return o.toString().replace("\n", "\n    ");
  }

  public final TerminalCreationList addTerminalsItem(
      final TerminalOverview terminalsItem) {
    // Recreates the list when setTerminals or terminals stored null, so adding an item never hits
    // a null list.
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
    if (o == null || TerminalCreationList.class != o.getClass()) {
      return false;
    }
    final TerminalCreationList terminalCreationList = (TerminalCreationList) o;
    return Objects.equals(this.tofNumber, terminalCreationList.tofNumber)
        && Objects.equals(this.terminals, terminalCreationList.terminals);
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_TERMINALS)
  @Nonnull
  public final List<TerminalOverview> getTerminals() {
    // Returns the live list, so changes made through it alter this object.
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
    this.terminals = terminals;
  }

  @JsonInclude(value = JsonInclude.Include.ALWAYS)
  @JsonProperty(value = JSON_PROPERTY_TOF_NUMBER)
  public final void setTofNumber(final String tofNumber) {
    this.tofNumber = tofNumber;
  }

  public final TerminalCreationList terminals(
      final List<TerminalOverview> terminals) {
    this.terminals = terminals;
    return this;
  }

  @Override
  public final String toString() {
    return "class TerminalCreationList {\n    tofNumber: "
        + toIndentedString(tofNumber) + "\n    terminals: "
        + toIndentedString(terminals) + "\n}";
  }

  public final TerminalCreationList tofNumber(final String tofNumber) {
    this.tofNumber = tofNumber;
    return this;
  }
}
