package com.talnora.smartposapi.core.dto

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Represents a network interface with properties describing its configuration and connectivity status.
 *
 * This class is a Parcelable data class that allows passing network interface information between Android components.
 * It includes details about the network interface's name, MAC address, connection status, and IPv4 address.
 *
 * @property name The name of the network interface (e.g., "eth0", "wlan0"), or `null` if not applicable.
 * @property macAddress The MAC address of the network interface, or `null` if not available.
 * @property connected A flag indicating whether the network interface is currently connected (default is `false`).
 * @property ipv4 The IPv4 address of the network interface, or `null` if not available.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class NetworkInterface(
    val name: String?,
    val macAddress: String?,
    val connected: Boolean = false,
    val ipv4: String?,
) : Parcelable
