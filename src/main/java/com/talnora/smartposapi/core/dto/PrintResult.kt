package com.talnora.smartposapi.core.dto

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * [PrintResult] is the DTO containing the result of the print process executed by the print API
 *
 * @property status the [Status] of the print
 * @property message the message of the end of print api.
 */
@Parcelize
data class PrintResult(val status: Status, val message: String? = null) : Parcelable
