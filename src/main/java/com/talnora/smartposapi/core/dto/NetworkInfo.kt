package com.talnora.smartposapi.core.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Network information summary about the current connection.
 *
 * @property activeNetwork details about the active network
 * @property wifi lists Wi-Fi interfaces
 * @property ethernet lists ethernet interfaces
 */
@Parcelize
data class NetworkInfo(
    val activeNetwork: ActiveNetwork? = null,
    val wifi: List<NetworkInterface> = emptyList(),
    val ethernet: List<NetworkInterface> = emptyList()
) : Parcelable
