/*
 * Lets Jackson pick the concrete receipt-line class from the "type" property: each of the six
 * names maps to one class, with "line" giving ReceiptLine, and visible=true passes the value on to
 * that class. Listing "type" as ignored with setters allowed means it is read from input but not
 * written again from getType.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonIgnoreProperties(
  allowSetters = true,
  value = {"type"}
)
@JsonSubTypes(
  value = {
    @JsonSubTypes.Type(name = "dat", value = DateAndTimeReceiptLine.class),
    @JsonSubTypes.Type(name = "dot", value = DateOrTimeReceiptLine.class),
    @JsonSubTypes.Type(name = "double", value = DoubleReceiptLine.class),
    @JsonSubTypes.Type(name = "empty", value = EmptyReceiptLine.class),
    @JsonSubTypes.Type(name = "line", value = ReceiptLine.class),
    @JsonSubTypes.Type(name = "single", value = SingleReceiptLine.class)
  }
)
@JsonTypeInfo(
  include = JsonTypeInfo.As.PROPERTY,
  property = "type",
  use = JsonTypeInfo.Id.NAME,
  visible = true
)
public interface ReceiptLinesInner {
    String getType();
}
