/*
 * Parcelable snapshot of the active network connection, with every field nullable so any detail
 * may be absent.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ActiveNetwork(
    val ssid: String?,
    val interfaceName: String?,
    val ipv4: String?,
    val subnetMask: String?,
    val gateway: String?,
    val macAddress: String?,
): Parcelable
