/*
 * Base parcelable print item that writes its runtime class's simple name as a type tag. On
 * reading, the creator reads that tag first and hands the rest of the parcel to the matching
 * subclass's createFromParcelDynamically factory. A tag that matches none of the six known classes
 * throws IllegalArgumentException.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcel
import android.os.Parcelable

open class PrintObject() : Parcelable {
  var objectType: String = String()

  init {
    // The init block also runs when a subclass is built, so javaClass is the subclass: a
    // PrintLineObject gets the tag "PrintLineObject", which the creator's branch matches.
    objectType = this.javaClass.simpleName
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(objectType)
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<PrintObject> {
    override fun createFromParcel(parcel: Parcel): PrintObject {
      // A null tag becomes an empty string, which matches no branch and so throws.
      val classType: String = parcel.readString() ?: String()
      return when (classType) {
        PrintLineObject::class.java.simpleName   -> PrintLineObject.createFromParcelDynamically(parcel, true)

        PrintEmptyLines::class.java.simpleName   -> PrintEmptyLines.createFromParcelDynamically(parcel, true)

        PrintLeftRightObject::class.java.simpleName  -> PrintLeftRightObject.createFromParcelDynamically(parcel, true)

        PrintListOfLines::class.java.simpleName  -> PrintListOfLines.createFromParcelDynamically(parcel, true)

        PrintBarcodeObject::class.java.simpleName ->  PrintBarcodeObject.createFromParcelDynamically(parcel, true)

        PrintImageObject::class.java.simpleName   -> PrintImageObject.createFromParcelDynamically(parcel, true)

        else                       -> {
          throw(IllegalArgumentException("Unknown class name objectType: $classType"))
        }
      }
    }

    override fun newArray(size: Int): Array<PrintObject?> = arrayOfNulls(size)
  }

}
