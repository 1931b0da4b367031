/*
 * Holds a transaction's result code, ID, type and amount, and carries them across processes as a
 * Parcelable. writeToParcel writes the four fields in a fixed order, and the protected Parcel
 * constructor reads them back in that order. CREATOR calls that constructor, and subclasses such
 * as InquireResultEntity reuse the same layout through super(in). The Binder listeners write a
 * presence int before the fields, so a null entity never reaches this class.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable transaction result, version 1: the result code (ECRTransactionRetCode) with the
 * transaction's ID, type and amount. The amount is a string, as in TransactionRequestEntity.
 */
public class TransactionResultEntity implements Parcelable {
    /**
     * Package-private fields, so classes in this package can read and set them without the
     * accessors.
     */
    int resultCode;
    String transactionID;
    int transactionType;
    String amount;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public TransactionResultEntity() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads in this same order.
        dest.writeInt(this.resultCode);
        dest.writeString(this.transactionID);
        dest.writeInt(this.transactionType);
        dest.writeString(this.amount);
    }

    protected TransactionResultEntity(Parcel in) {
        // Adding a field means adding it at the same place here and in writeToParcel, or every
        // later field is read shifted.
        this.resultCode = in.readInt();
        this.transactionID = in.readString();
        this.transactionType = in.readInt();
        this.amount = in.readString();
    }

    public static final Parcelable.Creator<TransactionResultEntity> CREATOR = new Parcelable.Creator<TransactionResultEntity>() {
        @Override
        public TransactionResultEntity createFromParcel(Parcel source) {
            return new TransactionResultEntity(source);
        }

        @Override
        public TransactionResultEntity[] newArray(int size) {
            return new TransactionResultEntity[size];
        }
    };
}
