/*
 * Interface for per-method result data, whose concrete type Jackson picks from the JSON "method"
 * key.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * "CARD" selects CardResultData; visible keeps method available to its setter, and ignoring it on
 * write avoids a duplicate key.
 */
@JsonIgnoreProperties(allowSetters = true, value = "method")
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "method",
    visible = true)
@JsonSubTypes({@JsonSubTypes.Type(value = CardResultData.class, name = "CARD")})
public interface ResultData {
  Method getMethod();
}
