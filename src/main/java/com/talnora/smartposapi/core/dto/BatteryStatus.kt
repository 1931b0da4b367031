package com.talnora.smartposapi.core.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

// Kotlin data class which automatically generates serialization
@Parcelize
data class BatteryStatus(
    val charging: Boolean,
    val percent: Float = 100.0f
): Parcelable
