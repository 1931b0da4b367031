/*
 * First-version transaction request carried across Android components as a Parcelable. It holds
 * string amounts, an int transaction type and cancel mode, reference data about an original
 * transaction, the last four card digits and a flag for printing by the payment app. Amounts are
 * strings, so no arithmetic happens here. writeToParcel and the Parcel constructor share one fixed
 * field order that differs from the declaration order, and CREATOR ties the constructor to the
 * framework.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionRequestEntity implements Parcelable {
    private String Amount;
    private String trasanctionID;
    private int transacitonType;
    private String tipAmount;
    private String cashbackAmount;
    private int cancelMode;
    private String rfu;
    private String originalTerminalId;
    /**
     * Backs two accessor pairs, getOriginTraceNum/setOriginTraceNum and
     * getOriginTransactionID/setOriginTransactionID, so setting through one pair changes what the
     * other returns.
     */
    private String originTransactionID;
    private String originReferenceNum;
    private String originDate;
    private String originSeqNumber;
    /**
     * Stored as a string, so leading zeros such as "0042" are kept.
     */
    private String last4CardNumber;
    private String referenceNumber;

    /**
     * Package-private and true by default, so a request built with the no-argument constructor
     * keeps the flag true unless setPrintByPaymentApp(false) is called.
     */
    boolean printByPaymentApp = true;

    public TransactionRequestEntity() {
    }

    public boolean isPrintByPaymentApp() {
        return printByPaymentApp;
    }

    public void setPrintByPaymentApp(boolean printByPaymentApp) {
        this.printByPaymentApp = printByPaymentApp;
    }

    public String getOriginalTerminalId() {
        return originalTerminalId;
    }

    public void setOriginalTerminalId(String originalTerminalId) {
        this.originalTerminalId = originalTerminalId;
    }

    /**
     * Returns originTransactionID, because no separate trace-number field exists.
     */
    public String getOriginTraceNum() {
        return originTransactionID;
    }

    public void setOriginTraceNum(String originTraceNum) {
        this.originTransactionID = originTraceNum;
    }

    public String getOriginReferenceNum() {
        return originReferenceNum;
    }

    public void setOriginReferenceNum(String originReferenceNum) {
        this.originReferenceNum = originReferenceNum;
    }

    public String getOriginDate() {
        return originDate;
    }

    public void setOriginDate(String originDate) {
        this.originDate = originDate;
    }

    public String getAmount() {
        return Amount;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    public String getTrasanctionID() {
        return trasanctionID;
    }

    public void setTrasanctionID(String trasanctionID) {
        this.trasanctionID = trasanctionID;
    }

    public int getTransacitonType() {
        return transacitonType;
    }

    public void setTransacitonType(int transacitonType) {
        this.transacitonType = transacitonType;
    }

    public String getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    public String getCashbackAmount() {
        return cashbackAmount;
    }

    public void setCashbackAmount(String cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public int getCancelMode() {
        return cancelMode;
    }

    public void setCancelMode(int cancelMode) {
        this.cancelMode = cancelMode;
    }

    public String getRfu() {
        return rfu;
    }

    public void setRfu(String rfu) {
        this.rfu = rfu;
    }

    public String getOriginSeqNumber() {
        return originSeqNumber;
    }

    public void setOriginSeqNumber(String originSeqNumber) {
        this.originSeqNumber = originSeqNumber;
    }

    public String getOriginTransactionID() {
        return originTransactionID;
    }

    public void setOriginTransactionID(String originTransactionID) {
        this.originTransactionID = originTransactionID;
    }

    public String getLast4CardNumber() {
        return last4CardNumber;
    }

    public void setLast4CardNumber(String last4CardNumber) {
        this.last4CardNumber = last4CardNumber;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The wire order is Amount, trasanctionID, type, tip, cashback, originTransactionID,
     * originReferenceNum, originDate, cancelMode, rfu, originSeqNumber, last4CardNumber,
     * originalTerminalId, referenceNumber, then the flag, and the Parcel constructor must read in
     * exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Amount);
        dest.writeString(this.trasanctionID);
        dest.writeInt(this.transacitonType);
        dest.writeString(this.tipAmount);
        dest.writeString(this.cashbackAmount);
        dest.writeString(this.originTransactionID);
        dest.writeString(this.originReferenceNum);
        dest.writeString(this.originDate);
        dest.writeInt(this.cancelMode);
        dest.writeString(this.rfu);
        dest.writeString(this.originSeqNumber);
        dest.writeString(this.last4CardNumber);
        dest.writeString(this.originalTerminalId);
        dest.writeString(this.referenceNumber);
        // The boolean is written as a single byte, 1 for true and 0 for false.
        dest.writeByte(this.printByPaymentApp ? (byte) 1 : (byte) 0);
    }

    protected TransactionRequestEntity(Parcel in) {
        // The final readByte overwrites this true, so the byte in the parcel decides the result.
        this.printByPaymentApp = true;
        this.Amount = in.readString();
        this.trasanctionID = in.readString();
        this.transacitonType = in.readInt();
        this.tipAmount = in.readString();
        this.cashbackAmount = in.readString();
        this.originTransactionID = in.readString();
        this.originReferenceNum = in.readString();
        this.originDate = in.readString();
        // cancelMode is read after originDate rather than next to the transaction type, following
        // the write order instead of the declaration order.
        this.cancelMode = in.readInt();
        this.rfu = in.readString();
        this.originSeqNumber = in.readString();
        this.last4CardNumber = in.readString();
        this.originalTerminalId = in.readString();
        this.referenceNumber = in.readString();
        // Any nonzero byte reads as true, and 0 reads as false.
        this.printByPaymentApp = in.readByte() != 0;
    }

    /**
     * The framework finds this static CREATOR to rebuild requests; newArray returns an array of
     * nulls of the given size.
     */
    public static final Parcelable.Creator<TransactionRequestEntity> CREATOR = new Parcelable.Creator<TransactionRequestEntity>() {
        @Override
        public TransactionRequestEntity createFromParcel(Parcel source) {
            return new TransactionRequestEntity(source);
        }

        @Override
        public TransactionRequestEntity[] newArray(int size) {
            return new TransactionRequestEntity[size];
        }
    };
}
