package com.talnora.smartposapi.core.dto

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * An extension of PrinterStatus to provide more detailed reasons for failure, and apply specifics logic.
 */
@Parcelize
data class ExtendedPrinterStatus(val status: ExtendedStatus, val statusCode: Int): Parcelable
