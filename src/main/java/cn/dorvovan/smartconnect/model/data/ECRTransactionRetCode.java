package cn.dorvovan.smartconnect.model.data;

/**
 * Result codes carried by the results' resultCode / result fields.
 */
public class ECRTransactionRetCode {
    public static final int SUCCESS = 0;
    /** The request lacked a value it needs, e.g. a setup without terminal or merchant ID. */
    public static final int INVALID_PARAMETER = 1;
    /** No transaction with the given ID was requested. */
    public static final int TRANSACTION_NOT_FOUND = 2;
}
