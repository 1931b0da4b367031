/*
 * Parcels an ordered list of lines as one print item, writing the class name and then the list.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcel
import android.os.Parcelable

data class PrintListOfLines(
    val listOfLines: List<PrintLineObject>
) : PrintObject() {
    companion object CREATOR : Parcelable.Creator<PrintListOfLines> {
        override fun createFromParcel(parcel: Parcel) = createFromParcelDynamically(parcel, false)

        override fun newArray(size: Int) = arrayOfNulls<PrintListOfLines>(size)

        fun createFromParcelDynamically(parcel: Parcel, skipObjectType: Boolean): PrintListOfLines {
            if (!skipObjectType) {
                parcel.readString() // skip the type name written by writeToParcel
            }
            return PrintListOfLines(
                parcel.createTypedArrayList(PrintLineObject.CREATOR) ?: emptyList()
            )
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this::class.java.simpleName)
        // writeTypedList writes the size and then each line through its own writeToParcel, so
        // every element carries its class name. createTypedArrayList passes each one to
        // PrintLineObject.CREATOR, which consumes that name.
        parcel.writeTypedList(listOfLines)
    }
}
