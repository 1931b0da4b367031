/*
 * Parcelable advertising state that travels as its ordinal integer and is rebuilt from that
 * integer, with UNKNOWN returned for -1.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcel
import android.os.Parcelable

enum class AdvertisingStatus: Parcelable {
    CONNECTED,
    DISCONNECTED,
    UNKNOWN;

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the ordinal is sent, so reordering the constants changes what the receiving side
        // reads.
        dest.writeInt(ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AdvertisingStatus> {
        override fun createFromParcel(parcel: Parcel): AdvertisingStatus {
            val ordinal = parcel.readInt()
            val array = values()
            return if(ordinal == -1 || ordinal >= Status.values().size) {
                UNKNOWN
            }
            else {
                array[ordinal]
            }
        }

        override fun newArray(size: Int): Array<AdvertisingStatus?> = arrayOfNulls(size)
    }
}
