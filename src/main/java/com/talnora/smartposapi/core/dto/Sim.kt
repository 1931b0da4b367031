/*
 * Parcelable SIM slot record with an optional IMEI and an APN list that defaults to empty.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class Sim(
    val slotId: String,
    val imei: String? = null,
    val apns: List<Apn> = mutableListOf()
) : Parcelable
