/*
 * Declares a holder class with no constants or other members.
 */
package cn.dorvovan.smartconnect.model.data;

public class ECRTransactionType {
}
