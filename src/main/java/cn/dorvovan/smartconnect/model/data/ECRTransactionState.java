package cn.dorvovan.smartconnect.model.data;

/**
 * Empty class with no fields or methods; instances carry no state.
 */
public class ECRTransactionState {
}
