package com.calderex.vt.sdk.partner.generated.model;

/**
 * Reply body of a completed purchase: one of PurchaseResult or RefundResult.
 */
public interface PostTransactApplePurchase200Response {
}
