package com.talnora.smartposapi.core.dto

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Device Mode field.
 * Used to indicate if the device is running in Production or Development mode.
 */
@Parcelize
enum class DeviceMode: Parcelable {
    /**
     * One of exactly two modes reported for the device.
     */
    PRODUCTION,
    DEVELOPMENT
}
