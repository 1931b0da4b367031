/*
 * Carries a barcode print request through a Parcel: writeToParcel writes the class simple name,
 * then contents, format and the nested properties, and the companion reads them back in that
 * order. createFromParcelDynamically lets a caller that has already read the leading name go on
 * straight to the fields.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcel
import android.os.Parcelable

data class PrintBarcodeObject(
    val contents: String? = null,
    val barcodeFormat: String? = null,
    val printBarcodeProperties: PrintBarcodeProperties? = null,
) : PrintObject() {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The name goes first so a reader can tell which PrintObject subtype follows before
        // reading its fields.
        parcel.writeString(PrintBarcodeObject::class.java.simpleName)
        parcel.writeString(contents)
        parcel.writeString(barcodeFormat)
        parcel.writeParcelable(printBarcodeProperties, flags)
    }

    companion object CREATOR : Parcelable.Creator<PrintBarcodeObject> {
        override fun createFromParcel(parcel: Parcel): PrintBarcodeObject = createFromParcelDynamically(parcel, false)

        /**
         * Reads the object from the parcel data. The object type info written first is read and skipped,
         * unless [skipObjectType] is `true` because the caller has already read it.
         */
        fun createFromParcelDynamically(parcel: Parcel, skipObjectType: Boolean): PrintBarcodeObject {
            // This read must match the name written first, or every later read is shifted.
            if (!skipObjectType) {
                parcel.readString()
            }

            val contents = parcel.readString()
            val barcodeFormat = parcel.readString()
            val printBarcodeProperties = parcel.readParcelable<PrintBarcodeProperties>(
                PrintBarcodeProperties::class.java.classLoader
            )

            return PrintBarcodeObject(contents, barcodeFormat, printBarcodeProperties)
        }

        override fun newArray(size: Int): Array<PrintBarcodeObject?> = arrayOfNulls(size)
    }
}
