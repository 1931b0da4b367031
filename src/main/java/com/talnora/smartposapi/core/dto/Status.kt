/*
 * Print outcome enum parcelled by hand as its ordinal, with UNKNOWN as the read fallback.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcel
import android.os.Parcelable

enum class Status: Parcelable {
    SUCCESS,
    FAILURE,
    UNKNOWN;

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Status> {
        override fun createFromParcel(parcel: Parcel): Status {
            val value = parcel.readInt()
            // -1 or any value at or past the entry count maps to UNKNOWN, so 5 reads back as
            // UNKNOWN while 1 reads as FAILURE.
            return when (value == -1 || value >= values().size) {
                true -> UNKNOWN
                false -> Status.values()[value]
            }
        }

        override fun newArray(size: Int): Array<Status?> {
            return arrayOfNulls(size)
        }
    }

}
