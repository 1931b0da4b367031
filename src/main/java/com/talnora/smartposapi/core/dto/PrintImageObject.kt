/*
 * Packs an optional image source and image properties into a Parcel as one print item.
 * writeToParcel writes the simple class name first and then both values.
 * createFromParcelDynamically reads them back in the same order, so the two methods must change
 * together.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcel
import android.os.Parcelable

data class PrintImageObject(
    val imageSource: ImageSource? = null,
    val imageProperties: ImageProperties? = null
) : PrintObject() {
    companion object CREATOR : Parcelable.Creator<PrintImageObject> {
        override fun createFromParcel(parcel: Parcel) = createFromParcelDynamically(parcel, false)

        override fun newArray(size: Int) = arrayOfNulls<PrintImageObject>(size)

        /**
         * Pass skipObjectType as true only when the caller has already consumed the leading class
         * name.
         */
        fun createFromParcelDynamically(parcel: Parcel, skipObjectType: Boolean): PrintImageObject {
            if (!skipObjectType) {
                parcel.readString() // skip the type name written by writeToParcel
            }
            return PrintImageObject(
                parcel.readParcelable(ImageSource::class.java.classLoader),
                parcel.readParcelable(ImageProperties::class.java.classLoader)
            )
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this::class.java.simpleName)
        parcel.writeParcelable(imageSource, flags)
        parcel.writeParcelable(imageProperties, flags)
    }
}
