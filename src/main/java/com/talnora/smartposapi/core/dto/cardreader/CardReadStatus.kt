/*
 * Status codes for card reader operations, parcelled by hand as each constant's ordinal int.
 */
package com.talnora.smartposapi.core.dto.cardreader

import android.os.Parcel
import android.os.Parcelable

enum class CardReadStatus() : Parcelable {
    ERROR_READING,
    ERROR_WRITING,
    AUTH_ERROR,
    SUCCESS,
    UNKNOWN_ERROR,
    DEVICE_ACCESS_ERROR,
    CARD_NOT_PRESENTED_OR_NOT_SUPPORTED,
    CARD_READ_TIMEOUT,
    DEVICE_ALREADY_IN_USE,
    OPERATION_NOT_ALLOWED,
    BUFFER_SIZE_TOO_SMALL,
    INVALID_OR_UNSUPPORTED_APDU;

    constructor(parcel: Parcel) : this()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Reading maps this ordinal back by index, so reordering or inserting constants changes
        // what existing parcels decode to.
        dest?.writeInt(this.ordinal)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<CardReadStatus> {
        override fun createFromParcel(parcel: Parcel): CardReadStatus? {
            parcel.readInt().let {
                // With 12 constants, -1 or any value of 12 and up returns UNKNOWN_ERROR instead of
                // indexing out of range.
                if (it == -1 || it >= CardReadStatus.values().size) return UNKNOWN_ERROR
                return values()[it]
            }
        }

        override fun newArray(size: Int): Array<CardReadStatus?> = arrayOfNulls(size)
    }
}
