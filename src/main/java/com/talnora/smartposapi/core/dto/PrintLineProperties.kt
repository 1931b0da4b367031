/*
 * Holds optional text styling for one printed line; @Parcelize generates the parcel code, and
 * every field defaults to null.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PrintLineProperties(
    val fontSize: Int? = null,
    val typeface: String? = null,
    val textAlignment: String? = null,
    val isBold: Boolean? = null,
    val isItalic: Boolean? = null,
    val isUnderline: Boolean? = null
) : Parcelable
