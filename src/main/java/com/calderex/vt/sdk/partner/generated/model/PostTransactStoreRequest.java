package com.calderex.vt.sdk.partner.generated.model;

/**
 * Body of a stored transaction result: one of PurchaseResult, RefundResult or ReversalResult.
 */
public interface PostTransactStoreRequest {
}
