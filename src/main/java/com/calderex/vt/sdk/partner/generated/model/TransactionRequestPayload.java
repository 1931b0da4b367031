package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Payload of a TransactionRequest: a purchase or a refund request, picked by its type property.
 */
@JsonIgnoreProperties(allowSetters = true, value = "type")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({
  @JsonSubTypes.Type(value = PurchaseRequest.class, name = "PURCHASE"),
  @JsonSubTypes.Type(value = RefundRequest.class, name = "REFUND")
})
public interface TransactionRequestPayload {
  TransactionType getType();
}
