/*
 * Lists the kinds of print failure, as a Parcelable enum so a value can be passed through a
 * Parcel.
 */
package com.talnora.smartposapi.core.dto

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
enum class PrintErrorType : Parcelable {
    INVALID_INPUT,
    TIMEOUT,
    CANCELLED,
    TECHNICAL,
    BAD_RECEIPT_FORMAT,
    PAPER_JAM,
    OUT_OF_PAPER,
}
