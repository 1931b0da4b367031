/*
 * Second-version transaction request, a plain holder with no Parcel code. Amounts are Long instead
 * of String, and it adds a client ID, currency code, tip-collection flag, redirect package and
 * info, client contact details through ClientInfoEntity and a preferred receipt type. Every field
 * is a nullable box, so absent values stay null instead of defaulting to 0 or false, apart from
 * printByPaymentApp, which the constructor sets to true. getVersion returns the constant 2 and is
 * not stored.
 */
package cn.dorvovan.smartconnect.model;

import androidx.annotation.Nullable;

public class TransactionRequestV2Entity {
    public Integer getVersion() {
        return 2;
    }

    @Nullable
    public String getClientID() {
        return this.clientID;
    }

    public void setClientID(@Nullable String clientID) {
        this.clientID = clientID;
    }

    @Nullable
    public String getTransactionID() {
        return this.transactionID;
    }

    public void setTransactionID(@Nullable String transactionID) {
        this.transactionID = transactionID;
    }

    /**
     * Amount is a boxed Long, so unboxing a null result into a long throws NullPointerException.
     */
    @Nullable
    public Long getAmount() {
        return this.amount;
    }

    public void setAmount(@Nullable Long amount) {
        this.amount = amount;
    }

    @Nullable
    public Long getTipAmount() {
        return this.tipAmount;
    }

    public void setTipAmount(@Nullable Long tipAmount) {
        this.tipAmount = tipAmount;
    }

    @Nullable
    public Boolean getTipCollect() {
        return this.tipCollect;
    }

    public void setTipCollect(@Nullable Boolean tipCollect) {
        this.tipCollect = tipCollect;
    }

    @Nullable
    public String getCurrencyCode() {
        return this.currencyCode;
    }

    public void setCurrencyCode(@Nullable String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * Unlike the first version's int cancelMode, which defaults to 0, this stays null until it is
     * set.
     */
    @Nullable
    public Integer getCancelMode() {
        return this.cancelMode;
    }

    public void setCancelMode(@Nullable Integer cancelMode) {
        this.cancelMode = cancelMode;
    }

    /**
     * Null until set, whereas the first version stored the transaction type as a plain int
     * defaulting to 0.
     */
    @Nullable
    public Integer getTransactionType() {
        return this.transactionType;
    }

    public void setTransactionType(@Nullable Integer transactionType) {
        this.transactionType = transactionType;
    }

    @Nullable
    public String getRedirectPackageName() {
        return this.redirectPackageName;
    }

    public void setRedirectPackageName(@Nullable String redirectPackageName) {
        this.redirectPackageName = redirectPackageName;
    }

    /**
     * The nested ClientInfoEntity can hold a null contact of its own, so reaching the contact
     * takes two null checks.
     */
    @Nullable
    public ClientInfoEntity getClientInfo() {
        return this.clientInfo;
    }

    public void setClientInfo(@Nullable ClientInfoEntity clientInfo) {
        this.clientInfo = clientInfo;
    }

    @Nullable
    public ReceiptType getPreferableReceiptType() {
        return this.preferableReceiptType;
    }

    public void setPreferableReceiptType(@Nullable ReceiptType preferableReceiptType) {
        this.preferableReceiptType = preferableReceiptType;
    }

    @Nullable
    public TransactionRequestRedirectInfoEntity getRedirectInfo() {
        return this.redirectInfo;
    }

    public void setRedirectInfo(@Nullable TransactionRequestRedirectInfoEntity redirectInfo) {
        this.redirectInfo = redirectInfo;
    }

    @Nullable
    public String getOriginTransactionID() {
        return this.originTransactionID;
    }

    public void setOriginTransactionID(@Nullable String originTransactionID) {
        this.originTransactionID = originTransactionID;
    }

    @Nullable
    public String getOriginReferenceNum() {
        return this.originReferenceNum;
    }

    public void setOriginReferenceNum(@Nullable String originReferenceNum) {
        this.originReferenceNum = originReferenceNum;
    }

    /**
     * Returns true for a fresh instance, but setPrintByPaymentApp(null) makes it null, so null has
     * to be handled separately from false.
     */
    @Nullable
    public Boolean getPrintByPaymentApp() {
        return this.printByPaymentApp;
    }

    public void setPrintByPaymentApp(@Nullable Boolean printByPaymentApp) {
        this.printByPaymentApp = printByPaymentApp;
    }

    /**
     * Creates new instance of TransactionRequestV2Entity which declares default value for PrintByPaymentApp to true
     */
    public TransactionRequestV2Entity() {
        // Only printByPaymentApp gets a default; every other field, including amount and clientID,
        // starts null.
        this.printByPaymentApp = true;
    }

    private String clientID;
    private String transactionID;
    private Long amount;
    private Long tipAmount;
    private Boolean tipCollect;
    private String currencyCode;
    private Integer cancelMode;
    private Integer transactionType;
    private String redirectPackageName;
    private ClientInfoEntity clientInfo;
    private ReceiptType preferableReceiptType;
    private TransactionRequestRedirectInfoEntity redirectInfo;
    private String originTransactionID;
    private String originReferenceNum;
    private Boolean printByPaymentApp;
}
