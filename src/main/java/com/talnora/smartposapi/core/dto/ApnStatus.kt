/*
 * Parcelable APN operation result sent as its ordinal and decoded back to a constant, falling back
 * to UNKNOWN for -1 or an ordinal past the last entry.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcel
import android.os.Parcelable

enum class ApnStatus(): Parcelable {
    UNKNOWN,
    UPDATE_APN_SUCCESS,
    INSERT_APN_SUCCESS,
    SET_APN_MCCMNC_FAIL,
    APN_INPUT_ERROR,
    SUCCESS,
    FAIL;

    constructor(parcel: Parcel) : this()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeInt(ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ApnStatus?> {
        override fun createFromParcel(parcel: Parcel): ApnStatus? {
            val ordinal = parcel.readInt()
            // With seven entries, a read value of 6 yields FAIL while 7 yields UNKNOWN.
            if (ordinal == -1 || ordinal >= entries.size) {
                return UNKNOWN
            }
            return entries[ordinal]
        }

        override fun newArray(size: Int): Array<ApnStatus?> = arrayOfNulls(size)
    }
}
