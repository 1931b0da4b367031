package com.calderex.vt.sdk.partner.generated.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import payment.PaymentRequest;

/**
 * The result a reversal undoes: a purchase or a refund result, picked by its type property.
 */
@JsonIgnoreProperties(allowSetters = true, value = "type")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({
  @JsonSubTypes.Type(value = PurchaseResult.class, name = "PURCHASE"),
  @JsonSubTypes.Type(value = RefundResult.class, name = "REFUND")
})
public interface ReversalResultOriginalResult {
  TransactionType getType();

  PaymentRequest getRequest();
}
