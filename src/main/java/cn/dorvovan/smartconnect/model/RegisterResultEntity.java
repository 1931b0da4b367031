/*
 * Registration result with an integer result code and a transaction ID, passed between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor handle the two fields in
 * the same order, and CREATOR links that constructor to the framework.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RegisterResultEntity implements Parcelable {
    int resultCode;
    String transactionId;
    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public RegisterResultEntity() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.resultCode);
        dest.writeString(this.transactionId);
    }

    public void readFromParcel(Parcel source) {
    }

    /**
     * Reads the int first and the string second, matching writeToParcel; reversing either side
     * would read the transaction ID bytes as the result code.
     */
    protected RegisterResultEntity(Parcel in) {
        this.resultCode = in.readInt();
        this.transactionId = in.readString();
    }

    /**
     * The Android framework looks up this static CREATOR to rebuild instances from a Parcel;
     * newArray only allocates an array of null slots of the given size.
     */
    public static final Parcelable.Creator<RegisterResultEntity> CREATOR = new Parcelable.Creator<RegisterResultEntity>() {
        @Override
        public RegisterResultEntity createFromParcel(Parcel source) {
            return new RegisterResultEntity(source);
        }

        @Override
        public RegisterResultEntity[] newArray(int size) {
            return new RegisterResultEntity[size];
        }
    };
}
