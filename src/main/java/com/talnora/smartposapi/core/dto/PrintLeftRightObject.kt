/*
 * Parcels a pair of PrintLineObject values, left then right, as one print item. writeToParcel
 * writes its class name and then each line through writeParcelable. createFromParcelDynamically
 * reads back that same sequence.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcel
import android.os.Parcelable

data class PrintLeftRightObject(
    val printLineObjectLeft: PrintLineObject,
    val printLineObjectRight: PrintLineObject
) : PrintObject() {
    companion object CREATOR : Parcelable.Creator<PrintLeftRightObject> {
        override fun createFromParcel(parcel: Parcel) = createFromParcelDynamically(parcel, false)

        override fun newArray(size: Int) = arrayOfNulls<PrintLeftRightObject>(size)

        fun createFromParcelDynamically(parcel: Parcel, skipObjectType: Boolean): PrintLeftRightObject {
            if (!skipObjectType) {
                parcel.readString() // skip the type name written by writeToParcel
            }
            // readParcelable finds PrintLineObject's CREATOR, whose createFromParcel also consumes
            // the class name that the nested line's own writeToParcel wrote.
            val left = parcel.readParcelable<PrintLineObject>(PrintLineObject::class.java.classLoader)
            val right = parcel.readParcelable<PrintLineObject>(PrintLineObject::class.java.classLoader)
            // If either entry was parcelled as null, the !! throws a NullPointerException here.
            return PrintLeftRightObject(
                left!!,
                right!!
            )
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this::class.java.simpleName)
        parcel.writeParcelable(printLineObjectLeft, flags)
        parcel.writeParcelable(printLineObjectRight, flags)
    }
}
