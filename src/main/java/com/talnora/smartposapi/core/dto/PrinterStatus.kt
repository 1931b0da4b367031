/*
 * Deprecated set of printer availability states parcelled with Parcelize; the deprecation points
 * callers to PrintResult.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Deprecated("Please use PrintResult as output of the print method")
@Parcelize
enum class PrinterStatus: Parcelable {
    AVAILABLE,
    ROLL_EMPTY,
    TEMPORARY_UNAVAILABLE,
    UNAVAILABLE,
    UNKNOWN
}
