/*
 * Parcels one line of text with optional styling as a print item. writeToParcel writes the simple
 * class name, then the text, then the properties. The companion's reader takes them in that order
 * and skips the name unless told it was already read.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcel
import android.os.Parcelable

data class PrintLineObject(
    val data: String? = null,
    val printLineProperties: PrintLineProperties? = null
) : PrintObject() {
    /**
     * Reads the text and properties straight away, with no leading class name, so it only fits a
     * parcel whose name has already been consumed.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(PrintLineProperties::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this::class.java.simpleName)
        parcel.writeString(data)
        parcel.writeParcelable(printLineProperties, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PrintLineObject> {
        override fun createFromParcel(parcel: Parcel) = createFromParcelDynamically(parcel, false)

        override fun newArray(size: Int) = arrayOfNulls<PrintLineObject>(size)

        fun createFromParcelDynamically(parcel: Parcel, skipObjectType: Boolean): PrintLineObject {
            if (!skipObjectType) {
                parcel.readString() // skip the type name written by writeToParcel
            }
            return PrintLineObject(
                parcel.readString(),
                parcel.readParcelable(PrintLineProperties::class.java.classLoader)
            )
        }
    }
}
