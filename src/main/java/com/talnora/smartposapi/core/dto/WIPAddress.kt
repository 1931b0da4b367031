/*
 * Deprecated parcelable pairing a network interface name with a nullable address string.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Deprecated("WIPAddress will be removed in future versions")
@Parcelize
data class WIPAddress(
    val interfaceName: String,
    val address: String?
) : Parcelable
