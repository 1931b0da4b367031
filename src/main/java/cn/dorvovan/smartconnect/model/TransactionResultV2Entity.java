/*
 * Carries the result of one transaction as a mutable bean: an integer result code that the public
 * constructor requires, plus nullable fields for the error, identifiers, amounts, card and EMV
 * data, receipt numbers, batch totals and merchant details. Callers create it with a result and
 * then fill the other fields through setters, which stay null until set. There is no logic beyond
 * plain field access and a fixed version of 2. Because equals and hashCode are not overridden, two
 * instances compare by identity.
 */
package cn.dorvovan.smartconnect.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TransactionResultV2Entity {
    /**
     * Boxed, so it is null after the private no-argument constructor; getResult unboxes it and
     * throws NullPointerException while it is null.
     */
    private Integer result;
    /**
     * Set separately from result; nothing here ties a non-null error to any particular result
     * code.
     */
    private ErrorResultEntity error;
    private String clientID;
    private String responseMessage;
    private String transactionID;
    private Integer transactionType;
    private String merchantID;
    private String terminalID;
    private Integer currencyCode;
    /**
     * Amount, tip and cashback are separate nullable Long values; nothing here adds them together
     * or checks their signs.
     */
    private Long amount;
    private Long tipAmount;
    private Long cashbackAmount;
    private String cardNumber;
    private String cardIssuer;
    private String cardDataEntry;
    private String approvedCode;
    private String referenceNumber;
    private String invoiceNumber;
    /**
     * Date and time are raw strings in whatever format the setter receives; nothing here parses or
     * validates them.
     */
    private String date;
    private String time;
    private String emvAid;
    private String emvAppLabel;
    private String sequenceNumber;
    private String batchNumber;
    /**
     * Each batch count and its matching amount are set separately, so nothing keeps a count
     * consistent with its amount.
     */
    private Integer batchTotalNum;
    private Long batchTotalAmount;
    private Integer batchSaleNum;
    private Long batchSaleAmount;
    private Integer batchVoidNum;
    private Long batchVoidAmount;
    /**
     * A three-state flag in which null means never set, which is distinct from false.
     */
    private Boolean printByPaymentApp;
    private CardProduct cardProduct;
    private String receiptNumber;
    private String externalTransactionID;
    private Boolean pinOk;
    private MerchantInfoEntity merchantInfo;
    /**
     * Other classes cannot call this, so outside code must supply a result; an instance made
     * through it has every field null, result included.
     */
    private TransactionResultV2Entity(){}
    /**
     * Returns the constant 2 rather than a field, so it is the same on every instance whatever has
     * been set.
     */
    public Integer getVersion(){
        return 2;
    }

    public TransactionResultV2Entity(@NonNull Integer result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }

    /**
     * Boxes the primitive, so result is non-null after this call.
     */
    public void setResult(int result) {
        this.result = result;
    }

    /**
     * Returns the stored reference itself, so changes made through it show in this entity.
     */
    @Nullable
    public ErrorResultEntity getError() {
        return error;
    }

    /**
     * Stores the caller's object rather than a copy; passing null clears an error that was set
     * earlier.
     */
    public void setError(@Nullable ErrorResultEntity error) {
        this.error = error;
    }

    @Nullable
    public String getClientID() {
        return clientID;
    }

    public void setClientID(@Nullable String clientID) {
        this.clientID = clientID;
    }

    @Nullable
    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(@Nullable String responseMessage) {
        this.responseMessage = responseMessage;
    }

    @Nullable
    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(@Nullable String transactionID) {
        this.transactionID = transactionID;
    }

    @Nullable
    public Integer getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(@Nullable Integer transactionType) {
        this.transactionType = transactionType;
    }

    @Nullable
    public String getMerchantID() {
        return merchantID;
    }

    public void setMerchantID(@Nullable String merchantID) {
        this.merchantID = merchantID;
    }

    @Nullable
    public String getTerminalID() {
        return terminalID;
    }

    public void setTerminalID(@Nullable String terminalID) {
        this.terminalID = terminalID;
    }

    @Nullable
    public Integer getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(@Nullable Integer currencyCode) {
        this.currencyCode = currencyCode;
    }

    @Nullable
    public Long getAmount() {
        return amount;
    }

    public void setAmount(@Nullable Long amount) {
        this.amount = amount;
    }

    @Nullable
    public Long getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(@Nullable Long tipAmount) {
        this.tipAmount = tipAmount;
    }

    @Nullable
    public Long getCashbackAmount() {
        return cashbackAmount;
    }

    public void setCashbackAmount(@Nullable Long cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    @Nullable
    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(@Nullable String cardNumber) {
        this.cardNumber = cardNumber;
    }

    @Nullable
    public String getCardIssuer() {
        return cardIssuer;
    }

    public void setCardIssuer(@Nullable String cardIssuer) {
        this.cardIssuer = cardIssuer;
    }

    @Nullable
    public String getCardDataEntry() {
        return cardDataEntry;
    }

    public void setCardDataEntry(@Nullable String cardDataEntry) {
        this.cardDataEntry = cardDataEntry;
    }

    @Nullable
    public String getApprovedCode() {
        return approvedCode;
    }

    public void setApprovedCode(@Nullable String approvedCode) {
        this.approvedCode = approvedCode;
    }

    @Nullable
    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(@Nullable String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    @Nullable
    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(@Nullable String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    @Nullable
    public String getDate() {
        return date;
    }

    public void setDate(@Nullable String date) {
        this.date = date;
    }

    @Nullable
    public String getTime() {
        return time;
    }

    public void setTime(@Nullable String time) {
        this.time = time;
    }

    @Nullable
    public String getEmvAid() {
        return emvAid;
    }

    public void setEmvAid(@Nullable String emvAid) {
        this.emvAid = emvAid;
    }

    @Nullable
    public String getEmvAppLabel() {
        return emvAppLabel;
    }

    public void setEmvAppLabel(@Nullable String emvAppLabel) {
        this.emvAppLabel = emvAppLabel;
    }

    @Nullable
    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(@Nullable String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Nullable
    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(@Nullable String batchNumber) {
        this.batchNumber = batchNumber;
    }

    @Nullable
    public Integer getBatchTotalNum() {
        return batchTotalNum;
    }

    public void setBatchTotalNum(@Nullable Integer batchTotalNum) {
        this.batchTotalNum = batchTotalNum;
    }

    @Nullable
    public Long getBatchTotalAmount() {
        return batchTotalAmount;
    }

    public void setBatchTotalAmount(@Nullable Long batchTotalAmount) {
        this.batchTotalAmount = batchTotalAmount;
    }

    @Nullable
    public Integer getBatchSaleNum() {
        return batchSaleNum;
    }

    public void setBatchSaleNum(@Nullable Integer batchSaleNum) {
        this.batchSaleNum = batchSaleNum;
    }

    @Nullable
    public Long getBatchSaleAmount() {
        return batchSaleAmount;
    }

    public void setBatchSaleAmount(@Nullable Long batchSaleAmount) {
        this.batchSaleAmount = batchSaleAmount;
    }

    @Nullable
    public Integer getBatchVoidNum() {
        return batchVoidNum;
    }

    public void setBatchVoidNum(@Nullable Integer batchVoidNum) {
        this.batchVoidNum = batchVoidNum;
    }

    @Nullable
    public Long getBatchVoidAmount() {
        return batchVoidAmount;
    }

    public void setBatchVoidAmount(@Nullable Long batchVoidAmount) {
        this.batchVoidAmount = batchVoidAmount;
    }

    @Nullable
    public Boolean getPrintByPaymentApp() {
        return printByPaymentApp;
    }

    public void setPrintByPaymentApp(@Nullable Boolean printByPaymentApp) {
        this.printByPaymentApp = printByPaymentApp;
    }

    @Nullable
    public CardProduct getCardProduct() {
        return cardProduct;
    }

    /**
     * Keeps the caller's CardProduct by reference, as the other object-typed setters do.
     */
    public void setCardProduct(@Nullable CardProduct cardProduct) {
        this.cardProduct = cardProduct;
    }

    @Nullable
    public String getReceiptNumber() {
        return receiptNumber;
    }

    public void setReceiptNumber(@Nullable String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    @Nullable
    public String getExternalTransactionID() {
        return externalTransactionID;
    }

    public void setExternalTransactionID(@Nullable String externalTransactionID) {
        this.externalTransactionID = externalTransactionID;
    }

    /**
     * Returns the raw Boolean, which is null until setPinOk stores a value, so check for null
     * before using it as a boolean.
     */
    public Boolean isPinOk() {
        return pinOk;
    }

    public void setPinOk(@Nullable Boolean pinOk) {
        this.pinOk = pinOk;
    }

    @Nullable
    public MerchantInfoEntity getMerchantInfo() {
        return merchantInfo;
    }

    /**
     * Stores the MerchantInfoEntity by reference; later changes to that object show through
     * getMerchantInfo.
     */
    public void setMerchantInfo(@Nullable MerchantInfoEntity merchantInfo) {
        this.merchantInfo = merchantInfo;
    }
}
