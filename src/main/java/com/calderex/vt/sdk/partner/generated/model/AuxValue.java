/*
 * A marker interface with no methods, carrying Jackson annotations that set up name-based
 * polymorphic typing for its implementations.
 */
package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "", visible = true)
@JsonIgnoreProperties(value = {""}, allowSetters = true)
public interface AuxValue {
}
