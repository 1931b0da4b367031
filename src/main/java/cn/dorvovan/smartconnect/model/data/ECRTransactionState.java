package cn.dorvovan.smartconnect.model.data;

/**
 * State of a transaction, as a state request reports it.
 */
public class ECRTransactionState {
    /** No transaction with the given ID is known. */
    public static final int UNKNOWN = 0;
    public static final int COMPLETED = 1;
}
