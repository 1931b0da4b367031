package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer to TransactionInquire: the inquired transaction's result, or only its ID with
 * ECRTransactionRetCode.TRANSACTION_NOT_FOUND when no such transaction was requested.
 */
public class InquireResultEntity extends TransactionResultEntity {
    public InquireResultEntity() {
    }

    protected InquireResultEntity(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<InquireResultEntity> CREATOR = new Parcelable.Creator<InquireResultEntity>() {
        @Override
        public InquireResultEntity createFromParcel(Parcel source) {
            return new InquireResultEntity(source);
        }

        @Override
        public InquireResultEntity[] newArray(int size) {
            return new InquireResultEntity[size];
        }
    };
}
