package com.talnora.smartposapi.core.dto

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Information about cpu usage
 * @param upTime the uptime
 * @param processes the number of running processes
 * @param usage the cpu usage
 */
@Parcelize
data class CPUStats(val upTime: Int, val processes: Int, val usage: Float) : Parcelable
