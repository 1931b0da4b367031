/*
 * Parcelable advertising status with an optional message that defaults to null.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AdvertisingResult(
    val status: AdvertisingStatus,
    val message: String? = null
): Parcelable
