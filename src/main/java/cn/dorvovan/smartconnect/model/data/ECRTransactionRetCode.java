package cn.dorvovan.smartconnect.model.data;

/**
 * Declares no members, so it holds no state and adds nothing to Object.
 */
public class ECRTransactionRetCode {
}
