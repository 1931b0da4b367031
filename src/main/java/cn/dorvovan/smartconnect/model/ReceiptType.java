package cn.dorvovan.smartconnect.model;

/**
 * How the client prefers to get the receipt: printed, or sent to a UserContactEntity address.
 */
public enum ReceiptType {
    PAPER,
    EMAIL,
    SMS
}
