package com.talnora.smartposapi.core.dto

import android.os.Parcel
import android.os.Parcelable

/**
 * Neither value is checked here, so zero or negative counts pass through unchanged.
 */
data class PrintEmptyLines(
    val amountOfEmptyLines: Int,
    val lineHeight: Int,
) : PrintObject() {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The type tag goes first, matching the read in createFromParcelDynamically when
        // skipObjectType is false.
        parcel.writeString(PrintEmptyLines::class.java.simpleName)
        parcel.writeInt(amountOfEmptyLines)
        parcel.writeInt(lineHeight)
    }

    companion object CREATOR : Parcelable.Creator<PrintEmptyLines> {
        override fun createFromParcel(parcel: Parcel): PrintEmptyLines = createFromParcelDynamically(parcel, false)

        /**
         * Reads the object from the parcel data. The object type info written first is read and skipped,
         * unless [skipObjectType] is `true` because the caller has already read it.
         */
        fun createFromParcelDynamically(parcel: Parcel, skipObjectType: Boolean): PrintEmptyLines {
            if (!skipObjectType) {
                parcel.readString()
            }

            // Read in write order: count, then height.
            val amountOfEmptyLines = parcel.readInt()
            val lineHeight = parcel.readInt()

            return PrintEmptyLines(amountOfEmptyLines, lineHeight)
        }

        override fun newArray(size: Int): Array<PrintEmptyLines?> = arrayOfNulls(size)
    }
}
